/*
 * Saves a file that the web layer sends as a name and Base64 text into the shared Download folder.
 * The plugin first checks that both values are present. It then decodes the bytes, picks a MIME
 * type from the name's extension, inserts a MediaStore Downloads row, writes the bytes into that
 * row's stream and resolves with the row's content URI. Any exception after the input check ends
 * in a SAVE_FAILED rejection.
 */
package cn.rennovo.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.util.Locale;

/**
 * FileSaverPlugin — 把 Web 层交来的文件（name + Base64 data）存进系统共享的「下载」目录。
 *
 * 通过 MediaStore 写入 Download/，返回新条目的 content URI。
 */
@CapacitorPlugin(name = "FileSaver")
public class FileSaverPlugin extends Plugin {

  @PluginMethod
  public void save(PluginCall call) {
    String name = call.getString("name");
    String data = call.getString("data");
    // A blank name or empty data is refused with BAD_DATA before anything is decoded or any row is
    // created.
    if (name == null || name.trim().isEmpty() || data == null || data.isEmpty()) {
      call.reject("BAD_DATA: 缺少文件名或文件内容");
      return;
    }
    try {
      // Malformed Base64 throws here and is turned into the SAVE_FAILED rejection below.
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      // The extension is whatever follows the last dot, lowercased, so "Report.PDF" gives "pdf".
      // With no dot, lastIndexOf is -1 and the whole name is taken; when MimeTypeMap has no type
      // for it, the next lines fall back to application/octet-stream.
      String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.trim());
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "application/octet-stream");
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
      ContentResolver cr = getContext().getContentResolver();
      Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new Exception("MediaStore 未返回地址");
      try (OutputStream out = cr.openOutputStream(uri)) {
        out.write(bytes);
      }
      JSObject ret = new JSObject();
      ret.put("uri", uri.toString());
      call.resolve(ret);
    } catch (Throwable e) {
      call.reject("SAVE_FAILED: " + e.getMessage());
    }
  }
}
