/*
 * Drives the AlbumScanner plugin under Robolectric through WebLayer, one call at a time, and
 * checks the answers. Photos are real JPEGs written to the cache and registered in the gallery
 * with chosen folders and times. The tests cover paging, folder skipping, timestamp sources,
 * colour labels, permission refusal, the photo chooser, reading one photo by URI, the
 * chat-completion request, the microphone prompt and the settings intents. The helpers photo, data
 * and decode build the input and unwrap the answers that each test checks.
 */
package cn.rennovo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AlbumScannerTest {
    /**
     * Counter that gives each generated JPEG its own cache file name, so photos made in one test
     * never overwrite each other.
     */
    private int files = 0;

    /** A JPEG of w x h in the gallery, striped top to bottom in the given colours, equal shares each. */
    private Uri photo(WebLayer web, String relativePath, long datetaken, long dateAdded, int w, int h, int... colours) throws Exception {
        // Each colour gets a band of h / n rows. For h = 48 and three colours, the bands are rows
        // 0–16, 16–32 and 32–48. The stripes are what the colour-label checks measure.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colours.length; i++) {
            paint.setColor(colours[i]);
            canvas.drawRect(0, h * i / (float) colours.length, w, h * (i + 1) / (float) colours.length, paint);
        }
        File file = new File(web.activity.getCacheDir(), "photo" + (files++) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return web.addToGallery(file, relativePath, datetaken, dateAdded);
    }

    /**
     * Fails with the whole answer as the message when the call was not successful, then hands back
     * only its data object.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Turns a returned Base64 JPEG back into a bitmap so its decoded width can be checked.
     */
    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void scanPagesNewestFirstSkippingChatScreenshotAndDownloadFolders() throws Exception {
        WebLayer web = new WebLayer();
        // Six photos are added in this order. The Screenshots, Download and WeiXin photos are the
        // ones the scan is expected to pass over. inSeconds stores datetaken in seconds, and
        // noTime has no datetaken and only date_added in seconds.
        Uri newest = photo(web, "DCIM/Camera/", 1_700_000_300_000L, 0, 64, 48, Color.RED);
        photo(web, "Pictures/Screenshots/", 1_700_000_250_000L, 0, 64, 48, Color.BLUE);
        photo(web, "Download/", 1_700_000_200_000L, 0, 64, 48, Color.BLUE);
        photo(web, "Pictures/WeiXin/", 1_700_000_150_000L, 0, 64, 48, Color.BLUE);
        Uri inSeconds = photo(web, "DCIM/Camera/", 1_700_000_100L, 0, 64, 48, Color.GREEN);
        Uri noTime = photo(web, "DCIM/Camera/", 0, 1_600_000_000L, 64, 48, Color.WHITE);

        // With limit 1, total counts all six gallery photos, while scanned is 1 because the newest
        // one was returned at once.
        JSONObject page = data(web.call("AlbumScanner", "scan", new JSObject().put("limit", 1)));
        assertEquals(6, page.getInt("total"));
        assertEquals(1, page.getInt("scanned"));
        JSONObject first = page.getJSONArray("photos").getJSONObject(0);
        assertEquals(String.valueOf(idOf(newest)), first.getString("id"));
        assertEquals(1_700_000_300_000L, first.getLong("ts"));
        assertEquals(64, decode(first.getString("base64")).getWidth());

        // From offset 1 the scan passes the three skipped folders before it reaches inSeconds, so
        // scanned is 4. Its datetaken of 1_700_000_100 comes back multiplied by 1000 as
        // milliseconds. With fast set, the labels carry an empty list.
        page = data(web.call("AlbumScanner", "scan", new JSObject().put("offset", 1).put("limit", 1).put("fast", true)));
        assertEquals(4, page.getInt("scanned"));
        assertEquals(idOf(inSeconds), page.getLong("maxId"));
        first = page.getJSONArray("photos").getJSONObject(0);
        assertEquals(1_700_000_100_000L, first.getLong("ts"));
        assertEquals("{\"l\":[],\"f\":0}", first.getString("labels"));

        // sinceId returns only photos with a higher id, which here is noTime alone. Its ts comes
        // from date_added 1_600_000_000 seconds, giving 1_600_000_000_000 ms.
        page = data(web.call("AlbumScanner", "scan", new JSObject().put("sinceId", idOf(inSeconds))));
        first = page.getJSONArray("photos").getJSONObject(0);
        assertEquals(1_600_000_000_000L, first.getLong("ts"));
        assertEquals("White", new JSONObject(first.getString("labels")).getJSONArray("l").getJSONObject(0).getString("t"));
        assertEquals(idOf(noTime), page.getLong("maxId"));

        // Three photos lie strictly between the two bounds, and all of them are in skipped
        // folders, so none is returned. The newest photo sits exactly on beforeTs and is not
        // counted.
        page = data(web.call("AlbumScanner", "scan", new JSObject().put("afterTs", 1_700_000_100_000L).put("beforeTs", 1_700_000_300_000L)));
        assertEquals(3, page.getInt("total"));
        assertEquals(0, page.getJSONArray("photos").length());
    }

    private static long idOf(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void scanTakesTheExifTimeWhenTheGalleryHasNoneAndLabelsColoursOfAtLeast30Percent() throws Exception {
        WebLayer web = new WebLayer();
        // Through the permission prompt, whose answer comes on the main thread.
        Uri uri = photo(web, "DCIM/Camera/", 0, 1_600_000_000L, 90, 90,
            Color.RED, Color.RED, Color.RED, Color.RED, Color.BLUE, Color.BLUE, Color.BLUE, Color.GREEN, Color.GREEN);
        // The _data path lets ExifInterface rewrite the gallery file in place, so the plugin reads
        // the changed EXIF later.
        ExifInterface exif = new ExifInterface(queryData(web, uri));
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 08:30:00");
        exif.saveAttributes();

        // The gallery gives datetaken 0 but date_added 1_600_000_000. The expected ts is the EXIF
        // original time, parsed in the default time zone, so EXIF is used ahead of date_added.
        JSONObject shot = data(web.call("AlbumScanner", "scan", new JSObject())).getJSONArray("photos").getJSONObject(0);
        assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:01 08:30:00").getTime(), shot.getLong("ts"));
        JSONObject labels = new JSONObject(shot.getString("labels"));
        JSONArray l = labels.getJSONArray("l");
        // The 9 stripes split as 4 red, 3 blue and 2 green, about 44%, 33% and 22%. Only red and
        // blue reach the 30% share, and they come in descending order.
        assertEquals(2, l.length());
        assertEquals("Red", l.getJSONObject(0).getString("t"));
        assertEquals(0.44, l.getJSONObject(0).getDouble("c"), 0.03);
        assertEquals("Blue", l.getJSONObject(1).getString("t"));
        assertEquals(0, labels.getInt("f"));
        assertEquals(0.0, labels.getDouble("fs"), 0);
    }

    /**
     * Reads the _data column of the gallery row, which holds the file path of the photo.
     */
    private static String queryData(WebLayer web, Uri uri) {
        try (android.database.Cursor c = web.activity.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void scanAndPickRejectWhenTheUserRefusesThePermission() throws Exception {
        WebLayer web = new WebLayer();
        // With grant false, the simulated user answers no to any permission prompt.
        web.grant = false;
        for (String method : new String[] { "scan", "pick" }) {
            JSONObject answer = web.call("AlbumScanner", method, new JSObject());
            assertFalse(answer.getBoolean("success"));
            assertTrue(answer.getJSONObject("error").getString("message").startsWith("PERMISSION_DENIED"));
            // Each refusal must come after a prompt for READ_MEDIA_IMAGES, checked as the last
            // permission the activity requested.
            assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES },
                Shadows.shadowOf(web.activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void pickAnswersTheChosenUrisUpTo60AndNoneWhenCanceled() throws Exception {
        WebLayer web = new WebLayer();
        ClipData chosen = ClipData.newRawUri("photos", Uri.parse("content://media/external/images/media/1"));
        // 61 URIs are chosen in all, numbered 1 to 61, so the answer shows the cap.
        for (int i = 2; i <= 61; i++) chosen.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/" + i)));
        web.pickAnswer = new Intent();
        web.pickAnswer.setClipData(chosen);
        JSONArray uris = data(web.call("AlbumScanner", "pick", new JSObject())).getJSONArray("uris");
        // The first 60 are kept in chooser order, so index 59 is the URI ending in 60, and number
        // 61 is dropped.
        assertEquals(60, uris.length());
        assertEquals("content://media/external/images/media/60", uris.getString(59));

        // A single choice arrives as the intent's data rather than as ClipData, and it must still
        // be returned as a one-element list.
        web.pickAnswer = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        assertEquals("content://media/external/images/media/7", data(web.call("AlbumScanner", "pick", new JSObject())).getJSONArray("uris").getString(0));
        // A null result stands for a canceled chooser. It resolves with an empty list instead of
        // rejecting.
        web.pickAnswer = null;
        assertEquals(0, data(web.call("AlbumScanner", "pick", new JSObject())).getJSONArray("uris").length());
    }

    @Test
    public void readUriAnswersThePhotoWithMaxClampedAndRejectsNoUri() throws Exception {
        WebLayer web = new WebLayer();
        // A 2400 x 1200 photo, large enough to show both limits on the requested size.
        Uri uri = photo(web, "DCIM/Camera/", 1_700_000_000_000L, 0, 2400, 1200, Color.BLUE);
        JSONObject small = data(web.call("AlbumScanner", "readUri", new JSObject().put("uri", uri.toString()).put("max", 100)));
        assertTrue(small.getBoolean("ok"));
        assertEquals(1_700_000_000_000L, small.getLong("ts"));
        // A max of 100 still yields an image 600 wide, and a max of 5000 below yields one 1200
        // wide. The requested max is held within bounds rather than used as given.
        assertEquals(600, decode(small.getString("base64")).getWidth());
        assertEquals("Blue", new JSONObject(small.getString("labels")).getJSONArray("l").getJSONObject(0).getString("t"));
        JSONObject large = data(web.call("AlbumScanner", "readUri", new JSObject().put("uri", uri.toString()).put("max", 5000)));
        assertEquals(1200, decode(large.getString("base64")).getWidth());

        File text = new File(web.activity.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not an image".getBytes(UTF_8));
        // A text file registered in the gallery cannot be decoded. readUri still resolves, but
        // with ok false.
        Uri notImage = web.addToGallery(text, "Documents/", 0, 0);
        assertFalse(data(web.call("AlbumScanner", "readUri", new JSObject().put("uri", notImage.toString()))).getBoolean("ok"));
        // Without a uri option the call is rejected with a message starting BAD_URI.
        JSONObject rejected = web.call("AlbumScanner", "readUri", new JSObject());
        assertTrue(rejected.getJSONObject("error").getString("message").startsWith("BAD_URI"));
    }

    @Test
    public void llmPostsThePromptAndImageAndReportsNoKeyAndHttpErrors() throws Exception {
        List<String> requests = new ArrayList<>();
        // The one-element array lets the handler lambda read a status that the test changes
        // between calls.
        int[] status = { 200 };
        // Port 0 lets the system pick a free local port. The base URL below is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v4/chat/completions", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A 200 reply carries one choice whose message content is the text expected back. Any
            // other status gets a short error body.
            byte[] reply = (status[0] == 200 ? "{\"choices\":[{\"message\":{\"content\":\"海边的日落\"}}]}" : "{\"error\":\"bad key\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(status[0], reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/chat/completions";
        try {
            WebLayer web = new WebLayer();
            // With no key, the plugin answers err NO_KEY and sends nothing, which the empty
            // request list confirms.
            JSONObject noKey = data(web.call("AlbumScanner", "llm", new JSObject().put("base", base).put("prompt", "hi")));
            assertEquals("NO_KEY", noKey.getString("err"));
            assertTrue(requests.isEmpty());

            JSObject options = new JSObject().put("base", base).put("key", " k1 ").put("prompt", "描述这张照片").put("image", "data:image/jpeg;base64,AAAA");
            JSONObject answer = data(web.call("AlbumScanner", "llm", options));
            assertTrue(answer.getBoolean("ok"));
            assertEquals("海边的日落", answer.getString("text"));
            // The key " k1 " is sent trimmed, as "Bearer k1". The logged line joins the header and
            // the JSON body with one space.
            assertTrue(requests.get(0).startsWith("Bearer k1 {"));
            JSONObject body = new JSONObject(requests.get(0).substring("Bearer k1 ".length()));
            // The single user message holds the prompt text first and the image data URL second.
            JSONArray content = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content");
            assertEquals("描述这张照片", content.getJSONObject(0).getString("text"));
            assertEquals("data:image/jpeg;base64,AAAA", content.getJSONObject(1).getJSONObject("image_url").getString("url"));
            assertEquals(300, body.getInt("max_tokens"));

            // A 401 still resolves, with ok false and err made of "HTTP", the status and the
            // server's body.
            status[0] = 401;
            JSONObject failed = data(web.call("AlbumScanner", "llm", options));
            assertFalse(failed.getBoolean("ok"));
            assertEquals("HTTP 401 {\"error\":\"bad key\"}", failed.getString("err"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requestMicAnswersTheHeldPermissionOrThePromptsAnswer() throws Exception {
        WebLayer web = new WebLayer();
        web.grant = false;
        assertFalse(data(web.call("AlbumScanner", "requestMic", new JSObject())).getBoolean("granted"));
        // Once RECORD_AUDIO is held by the application, granted is true even though the prompt
        // would still be refused.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(data(web.call("AlbumScanner", "requestMic", new JSObject())).getBoolean("granted"));
    }

    @Test
    public void settingsCallsOpenThisAppsDetailsPage() throws Exception {
        WebLayer web = new WebLayer();
        // Both method names must start the application-details settings screen for this package,
        // taken as the last intent started.
        for (String method : new String[] { "openAppSettings", "openSettings" }) {
            assertTrue(web.call("AlbumScanner", method, new JSObject()).getBoolean("success"));
            Intent started = web.started.get(web.started.size() - 1);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
            assertEquals("package:cn.rennovo.app", started.getDataString());
        }
    }
}
