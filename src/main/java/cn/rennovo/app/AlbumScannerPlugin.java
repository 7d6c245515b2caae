/*
 * Serves the web layer as a Capacitor plugin that reads photos from the device gallery and
 * forwards prompts to a chat-completions endpoint. scan and pick first check the image permission
 * and, if it is missing, request it and continue in a permission callback. scan then pages through
 * MediaStore newest first, while pick opens the system chooser and returns content URIs that
 * readUri later loads on a worker thread. Every image goes through readThumb, which decodes with
 * power-of-two sampling, optionally runs labelJson, rescales, and returns a Base64 JPEG, an EXIF
 * time and label JSON. labelJson creates one labeler and one face detector on first use and reuses
 * them on later calls.
 */
package cn.rennovo.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RennoVo Capacitor 原生插件：AlbumScanner
 *
 * 提供相册扫描、系统选图、按地址读取照片、本地 ML Kit 标签/人脸识别，
 * 以及大模型对话接口的转发请求。
 */
@CapacitorPlugin(
    name = "AlbumScanner",
    permissions = {
        @Permission(alias = "images", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
        @Permission(alias = "storage", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO }),
    }
)
public class AlbumScannerPlugin extends Plugin {

    // Caps how many URIs pickResult returns from a multi-selection; any items beyond 60 are
    // dropped without notice.
    private static final int PICK_LIMIT = 60;
    // Created on the first labelJson call and then reused for every later image, so detector setup
    // cost is paid once per plugin instance.
    private FaceDetector aiFaceDetector;
    private ImageLabeler aiLabeler;

    // Any failure, including no activity that can handle the settings intent, rejects with
    // OPEN_SETTINGS_FAILED instead of letting the exception escape.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Throwable e) {
            call.reject("OPEN_SETTINGS_FAILED: " + e.getMessage());
        }
    }

    // Returns compact JSON: "l" holds up to 10 labels with confidence at least 0.30 as {"t","c"},
    // "f" is the face count, and "fs" is the widest face's width relative to the shorter image
    // side. Any failure returns {"l":[],"f":0}, which has no "fs". Tasks.await blocks the caller
    // for up to 3 s plus 2 s and throws on the main thread, which would land in the outer catch.
    private String labelJson(Bitmap originalBitmap) {
        try {
            synchronized (this) { if (aiLabeler == null) aiLabeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS); }
            Bitmap work = originalBitmap;
            // Downscales so the longer side is 512 before running ML, for example 4000x3000 gives
            // ratio 0.128 and a 512x384 working copy; smaller images are used as they are.
            int maxSide = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
            if (maxSide > 512) {
                float ratio = 512f / maxSide;
                int nw = Math.max(1, Math.round(originalBitmap.getWidth() * ratio));
                int nh = Math.max(1, Math.round(originalBitmap.getHeight() * ratio));
                work = Bitmap.createScaledBitmap(originalBitmap, nw, nh, true);
            }
            InputImage image = InputImage.fromBitmap(work, 0);
            List<ImageLabel> labels = Tasks.await(aiLabeler.process(image), 3, TimeUnit.SECONDS);
            JSONArray arr = new JSONArray();
            for (ImageLabel label : labels) {
                // Labels are kept in the labeler's own order; the loop stops once 10 have passed
                // the 0.30 threshold.
                if (label.getConfidence() >= 0.30f) {
                    try { arr.put(new JSONObject().put("t", label.getText()).put("c", label.getConfidence())); } catch (Exception ignored) {}
                    if (arr.length() >= 10) break;
                }
            }
            JSONObject out = new JSONObject().put("l", arr);
            int faceCount = 0;
            float maxFaceRatio = 0f;
            // Face detection has its own try so that a timeout or failure still keeps the labels
            // and reports f=0 and fs=0.
            try {
                synchronized (this) { if (aiFaceDetector == null) {
                    FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setMinFaceSize(0.15f)
                        .build();
                    aiFaceDetector = FaceDetection.getClient(options);
                } }
                List<Face> faces = Tasks.await(aiFaceDetector.process(image), 2, TimeUnit.SECONDS);
                if (faces != null) faceCount = faces.size();
                if (faces != null && !faces.isEmpty()) {
                    // A 200 px wide face in a 512x384 image gives 200/384 ≈ 0.521, and the largest
                    // such ratio wins.
                    float shortSide = Math.min(work.getWidth(), work.getHeight());
                    for (Face f : faces) {
                        float sizeRatio = f.getBoundingBox().width() / shortSide;
                        if (sizeRatio > maxFaceRatio) maxFaceRatio = sizeRatio;
                    }
                }
            } catch (Throwable ignored) {}
            out.put("f", faceCount);
            // Rounds to three decimals, for example 0.52083 becomes 521 and then 0.521.
            out.put("fs", Math.round(maxFaceRatio * 1000f) / 1000f);
            // Only the scaled copy is recycled; the original belongs to readThumb, which still
            // compresses it after this returns.
            if (work != originalBitmap) work.recycle();
            return out.toString();
        } catch (Throwable ignored) {
            return "{\"l\":[],\"f\":0}";
        }
    }

    // Like scan, it routes through pickPermCallback when the image permission is missing, so the
    // chooser only opens once access is granted.
    @PluginMethod
    public void pick(PluginCall call) {
        if (!hasImagePermission()) {
            requestPermissionForAlias(imageAlias(), call, "pickPermCallback");
            return;
        }
        startPick(call);
    }

    @PermissionCallback
    public void pickPermCallback(PluginCall call) {
        if (!hasImagePermission()) {
            call.reject("PERMISSION_DENIED: 用户未授予相册读取权限");
            return;
        }
        startPick(call);
    }

    // With EXTRA_ALLOW_MULTIPLE, several selections come back in ClipData and a single one in
    // getData, which is why pickResult checks both.
    private void startPick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(call, intent, "pickResult");
    }

    // A cancelled or non-OK result still resolves, with an empty uris array; this callback never
    // rejects.
    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        ArrayList<String> uris = new ArrayList<>();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Stops once PICK_LIMIT URIs are collected; items with a null URI are skipped and
                // do not count toward the limit.
                for (int i = 0; i < clip.getItemCount() && uris.size() < PICK_LIMIT; i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null) uris.add(u.toString());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData().toString());
            }
        }
        JSObject out = new JSObject();
        JSArray arr = new JSArray();
        for (String s : uris) arr.put(s);
        out.put("uris", arr);
        call.resolve(out);
    }

    @PluginMethod
    public void readUri(PluginCall call) {
        // The URI string is passed straight to Uri.parse, so it is usually one of the content URIs
        // returned by pick.
        String raw = call.getString("uri");
        if (raw == null || raw.isEmpty()) {
            call.reject("BAD_URI: 缺少照片地址");
            return;
        }
        // Clamps inputs: max is held to 600..2000 (3000 becomes 2000, 100 becomes 600), and
        // quality is held to 60..95.
        int requestedMax = call.getInt("max", 1400);
        int maxSide = Math.max(600, Math.min(2000, requestedMax));
        int requestedQuality = call.getInt("quality", 86);
        int quality = Math.max(60, Math.min(95, requestedQuality));
        Uri uri = Uri.parse(raw);
        // Reading, decoding and the blocking ML waits run on a named worker thread; the result is
        // posted back to the main thread for resolve.
        new Thread(() -> {
            JSObject out = new JSObject();
            try {
                // Labels are always computed here, unlike scan, where "fast" can skip them.
                String[] thumb = readThumb(uri, maxSide, quality, true);
                if (thumb == null) { out.put("ok", false); }
                else {
                    // Time order is the MediaStore datetaken, then date_added×1000, then the EXIF
                    // time from readThumb, then the current time, so a successful read always has
                    // a positive ts.
                    long ts = queryTakenTime(uri);
                    if (ts <= 0) { try { ts = Long.parseLong(thumb[1]); } catch (Exception ignored) {} }
                    if (ts <= 0) ts = System.currentTimeMillis();
                    out.put("ok", true); out.put("ts", ts); out.put("base64", thumb[0]); out.put("labels", thumb[2]);
                }
            } catch (Throwable ignored) { out.put("ok", false); }
            // 回主线程 resolve
            getBridge().executeOnMainThread(() -> call.resolve(out));
        }, "rennovo-read-uri").start();
    }

    // Returns 0 when the provider lacks these columns, the query throws, or there is no row;
    // date_added is in seconds, so it is scaled to milliseconds.
    private long queryTakenTime(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(uri, new String[]{"datetaken","date_added"}, null, null, null)) {
            if (c != null && c.moveToFirst()) { long dt = c.getLong(0); if (dt <= 0) dt = c.getLong(1) * 1000; return dt; }
        } catch (Exception ignored) {}
        return 0;
    }

    @PluginMethod
    public void scan(PluginCall call) {
        if (!hasImagePermission()) {
            requestPermissionForAlias(imageAlias(), call, "permissionCallback");
            return;
        }
        doScan(call);
    }

    // Missing temp or maxTokens fall back to 0.1 and 300; an empty key resolves ok=false with err
    // NO_KEY and makes no network request.
    @PluginMethod
    public void llm(PluginCall call) {
        String apiKey = call.getString("key", "");
        String base = call.getString("base", "https://open.bigmodel.cn/api/paas/v4/chat/completions");
        String model = call.getString("model", "glm-4.6v-flash");
        String image = call.getString("image", "");
        String prompt = call.getString("prompt", "");
        final double temp = call.getDouble("temp", 0.1);
        final int maxTokens = call.getInt("maxTokens", 300);
        // key 缺失时不联网，直接返回 NO_KEY
        if (apiKey == null || apiKey.trim().isEmpty()) {
            JSObject r0 = new JSObject();
            r0.put("ok", false);
            r0.put("err", "NO_KEY");
            call.resolve(r0);
            return;
        }
        // The HTTP exchange runs on a plain background thread, and the call is resolved from that
        // thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            JSObject out = new JSObject();
            try {
                JSONObject body = new JSONObject();
                body.put("model", model);
                body.put("temperature", temp);
                body.put("max_tokens", maxTokens);
                JSONArray msgs = new JSONArray();
                // With an image, content becomes a two-part array holding a text part with the
                // prompt and an image_url part whose url is the given string unchanged; without
                // one, content is the plain prompt.
                if (image != null && !image.isEmpty()) {
                    JSONArray content = new JSONArray();
                    content.put(new JSONObject().put("type", "text").put("text", prompt));
                    JSONObject img = new JSONObject();
                    img.put("url", image);
                    content.put(new JSONObject().put("type", "image_url").put("image_url", img));
                    msgs.put(new JSONObject().put("role", "user").put("content", content));
                } else {
                    msgs.put(new JSONObject().put("role", "user").put("content", prompt));
                }
                body.put("messages", msgs);
                conn = (HttpURLConnection) new URL(base).openConnection();
                conn.setRequestMethod("POST");
                // Allows 15 s to connect and 45 s to read; a timeout surfaces through the catch as
                // ok=false with the exception message.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(45000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + apiKey.trim());
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                int status = conn.getResponseCode();
                // Non-2xx replies are read from the error stream so their body can be reported in
                // err.
                InputStream is = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream rb = new ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) rb.write(buf, 0, n);
                    is.close();
                }
                String raw = rb.toString("UTF-8");
                if (status >= 200 && status < 300) {
                    JSONObject js = new JSONObject(raw);
                    // Takes choices[0].message.content; if that structure is missing, the JSON
                    // call throws and the catch reports the exception message, and empty content
                    // gives ok=false with err EMPTY.
                    String txt = js.getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content", "");
                    out.put("ok", !txt.isEmpty());
                    out.put("text", txt);
                    if (txt.isEmpty()) out.put("err", "EMPTY");
                } else {
                    out.put("ok", false);
                    // For example, a 401 reply yields err "HTTP 401 " followed by the raw response
                    // body.
                    out.put("err", "HTTP " + status + " " + raw);
                }
            } catch (Throwable e) {
                out.put("ok", false);
                out.put("err", String.valueOf(e.getMessage()));
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
            }
            call.resolve(out);
        }).start();
    }

    // Resolves granted=true at once if the mic permission is already held; otherwise micCallback
    // reports the state after the prompt, and this path never rejects.
    @PluginMethod
    public void requestMic(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return;
        }
        requestPermissionForAlias("mic", call, "micCallback");
    }

    @PermissionCallback
    public void micCallback(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", getPermissionState("mic") == PermissionState.GRANTED);
        call.resolve(r);
    }

    // Unlike openAppSettings, this one does not catch failures from startActivity.
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Reached after the image permission prompt from scan; it rejects only when the image permission
    // is still missing. The prompt answers on the main thread, so the scan goes to the bridge's
    // plugin thread, where a direct scan runs and labelJson can wait.
    @PermissionCallback
    public void permissionCallback(PluginCall call) {
        if (!hasImagePermission()) {
            call.reject("PERMISSION_DENIED: 用户未授予相册读取权限");
            return;
        }
        getBridge().execute(() -> doScan(call));
    }

    // On API 33 and above, gallery access depends on READ_MEDIA_IMAGES ("images"); below that it
    // depends on READ_EXTERNAL_STORAGE ("storage").
    private String imageAlias() {
        return Build.VERSION.SDK_INT >= 33 ? "images" : "storage";
    }

    private boolean hasImagePermission() {
        return getPermissionState(imageAlias()) == PermissionState.GRANTED;
    }

    private void doScan(PluginCall call) {
        // offset：跳过前 N 条
        int offset = call.getInt("offset", 0);
        // Defaults are limit 40, labels on ("fast" false), and no id or time filters; a filter
        // value of 0 means the filter is not applied.
        int limit = call.getInt("limit", 40);
        boolean withLabels = !call.getBoolean("fast", false);
        // A JSON id below 2^31 arrives as an Integer, which PluginCall.getLong ignores.
        long since = call.getData().optLong("sinceId", 0L);
        long beforeTs = call.getLong("beforeTs", 0L);
        long afterTs = call.getLong("afterTs", 0L);
        JSArray photos = new JSArray();
        long maxId = 0;
        int total = 0;
        int scanned = 0;
        // relative_path 列仅 Android 10+ 可用
        String[] queryFields = new ArrayList<String>() {{
            add(MediaStore.Images.Media._ID);
            add(MediaStore.Images.Media.DATE_TAKEN);
            add(MediaStore.Images.Media.DATE_ADDED);
            add(MediaStore.Images.Media.DISPLAY_NAME);
            add(MediaStore.Images.Media.DATA);
            if (Build.VERSION.SDK_INT >= 29) add("relative_path");
        }}.toArray(new String[0]);

        // 按 sinceId / afterTs / beforeTs 限定查询范围
        List<String> selections = new ArrayList<>();
        List<String> args = new ArrayList<>();
        String sel = null;
        String[] selArgs = null;
        // Clauses are joined with AND, for example since=500 with beforeTs=T gives "_id > ? AND
        // datetaken > 0 AND datetaken < ?" with args ["500", "T"]; with no filters, sel and
        // selArgs stay null.
        if (since > 0) { selections.add(MediaStore.Images.Media._ID + " > ?"); args.add(String.valueOf(since)); }
        if (afterTs > 0) { selections.add(MediaStore.Images.Media.DATE_TAKEN + " > ?"); args.add(String.valueOf(afterTs)); }
        // A beforeTs filter also excludes rows whose datetaken is 0 or missing.
        if (beforeTs > 0) { selections.add(MediaStore.Images.Media.DATE_TAKEN + " > 0 AND " + MediaStore.Images.Media.DATE_TAKEN + " < ?"); args.add(String.valueOf(beforeTs)); }
        for (int i = 0; i < selections.size(); i++) sel = (sel == null ? "" : sel + " AND ") + selections.get(i);
        if (!args.isEmpty()) selArgs = args.toArray(new String[0]);

        try (Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                queryFields, sel, selArgs,
                MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media.DATE_ADDED + " DESC"
            )) {
            if (cursor == null) { call.reject("QUERY_NULL: 无法查询相册"); return; }
            // total is the count matching the selection, taken before offset, path skipping and
            // limit are applied.
            total = cursor.getCount();
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int addedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int relPathIdx = cursor.getColumnIndex("relative_path");
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Positioning at offset-1 makes the first moveToNext land on row offset; with offset 0
            // the cursor starts before the first row.
            if (offset > 0) cursor.moveToPosition(offset - 1);
            // limit counts only emitted photos, while scanned counts every row consumed, including
            // skipped ones, so scanned tells a caller paging by offset how far the cursor
            // advanced.
            while (cursor.moveToNext() && (photos.length() < limit)) {
                scanned++;
                long id = cursor.getLong(idIndex);
                // maxId covers every consumed row, including skipped ones, so passing it back as
                // sinceId also skips those rows.
                if (id > maxId) maxId = id;
                String relPath = "";
                // Prefers relative_path and falls back to the absolute DATA path when
                // relative_path is empty or absent, so the folder filter works on both older and
                // newer APIs.
                try { relPath = relPathIdx >= 0 ? cursor.getString(relPathIdx) : ""; } catch (Exception ignored) {}
                if ((relPath == null || relPath.isEmpty()) && dataIndex >= 0) {
                    try { relPath = cursor.getString(dataIndex); } catch (Exception ignored) {}
                }
                if (relPath == null) relPath = "";
                // 跳过微信、截图、下载等目录的图片，不占 limit 配额
                if (isSavedImagePath(relPath)) continue;
                long ts = cursor.getLong(dateIndex);
                // 小于 1e11 视为秒级时间戳，换算为毫秒
                if (ts > 0 && ts < 100000000000L) ts = ts * 1000;
                Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                );
                // Uses the 1500 px and quality 88 defaults; rows whose image cannot be opened or
                // decoded are skipped without counting toward limit.
                String[] thumb = readThumb(contentUri, withLabels);
                if (thumb == null) continue;
                // 时间优先级：datetaken > EXIF 拍摄时间 > date_added
                long exifTs = 0;
                try { exifTs = Long.parseLong(thumb[1]); } catch (Exception ignored) {}
                long dateAdded = 0;
                try { dateAdded = addedIndex >= 0 ? (cursor.getLong(addedIndex) * 1000L) : 0; } catch (Exception ignored) {}
                long realTs = ts > 0 ? ts : (exifTs > 0 ? exifTs : dateAdded);
                // Rows with no usable time from any of the three sources are dropped.
                if (realTs <= 0) continue;
                String fileName = "";
                try { fileName = cursor.getString(nameIndex); } catch (Exception ignored) {}
                JSObject p = new JSObject();
                // The id is sent as a string, while maxId is sent as a number.
                p.put("id", String.valueOf(id));
                p.put("ts", realTs);
                p.put("name", fileName);
                p.put("base64", thumb[0]);
                p.put("labels", thumb[2]);
                photos.put(p);
            }
        } catch (SecurityException se) {
            call.reject("PERMISSION_DENIED: " + se.getMessage());
            return;
        } catch (Exception e) {
            call.reject("SCAN_FAILED: " + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("photos", photos);
        out.put("total", total);
        out.put("scanned", scanned);
        out.put("maxId", maxId);
        call.resolve(out);
    }

    // Case-insensitive substring match on the folder path, so "DCIM/Screenshots/" matches
    // "screenshot" and any path containing "download" is skipped; a null path is never skipped.
    private boolean isSavedImagePath(String path) {
        if (path == null) return false;
        String p = path.toLowerCase(Locale.US);
        return p.contains("micromsg") ||
               p.contains("weixin") ||
               p.contains("wechat") ||
               p.contains("tencent") ||
               p.contains("screenshot") ||
               p.contains("下载") ||
               p.contains("download") ||
               p.contains("qq_images") ||
               p.contains("qqimages");
    }

    // Uses DateTimeOriginal, falling back to DateTime, and parses the first 19 characters as
    // "yyyy:MM:dd HH:mm:ss" in the device's default time zone; a missing, short or unparseable
    // value returns 0.
    private long readExifTime(byte[] jpegBytes) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpegBytes));
            String s = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (s == null) s = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (s == null) return 0;
            s = s.trim();
            if (s.length() < 19) return 0;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            Date d = sdf.parse(s.substring(0, 19));
            return d != null ? d.getTime() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // Uses the 1500 px and quality 88 defaults with labels on; the two-argument form lets the
    // caller choose whether labels run.
    private String[] readThumb(Uri uri) {
        return readThumb(uri, 1500, 88, true);
    }

    private String[] readThumb(Uri uri, boolean withLabels) {
        return readThumb(uri, 1500, 88, withLabels);
    }

    // Returns {Base64 JPEG, EXIF time in ms as a decimal string ("0" if none), label JSON}, or
    // null when the stream cannot open, the data is not a decodable image, or anything throws.
    private String[] readThumb(Uri uri, int maxSide, int quality, boolean withLabels) {
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
            if (is == null) return null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bbuf = new byte[8192];
            int n;
            while ((n = is.read(bbuf)) > 0) buffer.write(bbuf, 0, n);
            byte[] bytes = buffer.toByteArray();
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
            // A bounds-only decode of non-image data leaves outWidth non-positive, which rejects
            // the file before the full decode.
            if (probe.outWidth <= 0) return null;
            long exifTime = readExifTime(bytes);
            int inSampleSize = 1;
            // Doubles the sample size until both sides fit, for example 4000x3000 with maxSide
            // 1500 goes 1 to 2 (2000 > 1500) to 4 (1000x750), and decodes at 1000x750.
            while ((probe.outWidth / inSampleSize > maxSide) || (probe.outHeight / inSampleSize > maxSide)) {
                inSampleSize *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bitmap == null) return null;
            String labels = "{\"l\":[],\"f\":0}";
            // Labels are computed on the sampled bitmap before any final rescale; without labels
            // the fixed empty JSON is returned.
            if (withLabels) {
                labels = labelJson(bitmap);
            }
            int outSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Rescales if the decoded bitmap is still larger than maxSide, keeping the aspect
            // ratio and at least 1 px per side.
            if (outSide > maxSide) {
                float ratio = (float) maxSide / outSide;
                Bitmap scaled = Bitmap.createScaledBitmap(
                    bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                    Math.max(1, Math.round(bitmap.getHeight() * ratio)),
                    true
                );
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The bitmap is recycled right after compression, so nothing may touch it afterward;
            // NO_WRAP keeps the Base64 output on one line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bitmap.recycle();
            return new String[]{
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
                String.valueOf(exifTime),
                labels
            };
        } catch (Exception ignored) {
            return null;
        }
    }
}
