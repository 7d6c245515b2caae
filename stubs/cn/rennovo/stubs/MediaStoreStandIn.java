/*
 * Stand-in for the phone's MediaStore, which Robolectric doesn't have: a ContentProvider for the
 * "media" authority that the tests and the start command register. Its rows live in SQLite and
 * queries run with the projection, selection, arguments and sort order given; an item's URI
 * (.../<id>) opens the item's file (_data, or a file of its own under the app's files for an inserted
 * item, such as FileSaver's downloads). It keeps every collection in one table.
 */
package cn.rennovo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetaken INTEGER, date_added INTEGER,"
            + " _display_name TEXT, _data TEXT, relative_path TEXT, mime_type TEXT)");
        return true;
    }

    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = itemId(uri);
        if (id != null) {
            selection = "_id = ?";
            selectionArgs = new String[] { id };
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = itemId(uri);
        File file = null;
        if (id != null) {
            try (Cursor c = db.rawQuery("SELECT _data FROM files WHERE _id = ?", new String[] { id })) {
                if (c.moveToFirst()) file = c.isNull(0) ? new File(getContext().getFilesDir(), "media/" + id) : new File(c.getString(0));
            }
        }
        if (file == null) throw new FileNotFoundException(uri.toString());
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }
}
