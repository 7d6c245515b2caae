/*
 * Keeps a downloaded copy of the web app's main HTML page and of files under mp/ in the app's
 * private files/hot directory, so the page can be replaced without reinstalling the APK. check()
 * runs on a background thread: it fetches the manifest, syncs resources through downloadResources,
 * then replaces index.html if the manifest version differs from version.txt or force is set. Both
 * the page and the resources are downloaded into a temporary file or staging directory, checked
 * against MD5 when one is given, and swapped in by renaming, with a backup that is restored if the
 * rename fails. MainActivity's route processor reads the same paths through activeFile and
 * hotResource. rollback deletes them so the bundled assets are served again.
 */
package cn.rennovo.app;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HotUpdatePlugin — Web 层热更模块（HTML + mp/ 资源）
 *
 * 版本清单（manifest.json）：
 *   {
 *     "version": "...",
 *     "htmlUrl": "https://updates.example/app/index.html?v=...",
 *     "md5": "...",
 *     "force": false,
 *     "resources": { "version": "...", "baseUrl": "...", 以及 {"path":"...","md5":"..."} 列表 }
 *   }
 *
 * 流程：
 *   1. 拉取 MANIFEST_URL 的清单
 *   2. 与 files/hot/version.txt 记录的本地版本比对
 *   3. 不同（或 force）→ 下载 htmlUrl → 校验后写到 files/hot/index.html
 *   4. MainActivity 的路由处理优先加载 files/hot/index.html 及 files/hot/mp/ 下的资源
 */
@CapacitorPlugin(name = "HotUpdate")
public class HotUpdatePlugin extends Plugin {
    private static final String TAG = "HotUpdate";
    /**
     * check() appends ?t= and the current millisecond time to this address, so each fetch uses a
     * distinct query string.
     */
    public static final String MANIFEST_URL = "https://updates.example/app/manifest.json";

    // 本地路径
    public static File hotDir(Context ctx) { return new File(ctx.getFilesDir(), "hot"); }
    /**
     * MainActivity serves this file in place of the bundled page only when it is larger than 1024
     * bytes, the same threshold state() reports.
     */
    public static File activeFile(Context ctx) { return new File(hotDir(ctx), "index.html"); }
    /**
     * Holds only the HTML version string. Resource versions are kept separately in
     * res-version.txt, so the page and mp/ are compared and updated independently.
     */
    public static File versionFile(Context ctx) { return new File(hotDir(ctx), "version.txt"); }

    // ====== 资源（mp/）热更：按清单下载并校验 md5 ======
    public static File resDir(Context ctx) { return new File(hotDir(ctx), "mp"); }
    /**
     * Written only after the staging directory has been swapped in, and trusted only together with
     * the .ok marker inside mp/.
     */
    public static File resVersionFile(Context ctx) { return new File(hotDir(ctx), "res-version.txt"); }

    /**
     * 供 MainActivity 的路由处理调用：
     * 若 relPath（相对 /mp/，如 "diamond/index.js"）在热更 mp 目录存在，返回该文件，
     * 否则返回 null（走 APK 内置 assets）。
     */
    public static File hotResource(Context ctx, String relPath) {
        // A null path means no hot copy, so the route processor falls back to the bundled assets.
        if (relPath == null) return null;
        // 防 path traversal
        String p = relPath.replace("\\", "/");
        // Rejects any path containing two consecutive dots after backslashes become slashes, for
        // example "../x" or "a\..\b", and such requests fall back to the bundled assets.
        if (p.contains("..")) return null;
        File f = new File(resDir(ctx), p);
        // An empty file counts as absent, so a zero-length download never shadows the bundled
        // copy.
        if (f.exists() && f.length() > 0) return f;
        return null;
    }

    // 读写版本号
    private static String readVersion(Context ctx) {
        try {
            File vf = versionFile(ctx);
            if (!vf.exists()) return "";
            // Reads the whole file in one read sized from its length. A missing file or any error
            // yields an empty string, which cannot equal a manifest version because check()
            // rejects an empty one.
            byte[] buf = new byte[(int) vf.length()];
            FileInputStream fis = new FileInputStream(vf);
            int n = fis.read(buf);
            fis.close();
            return new String(buf, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (Exception e) { return ""; }
    }
    private static void writeVersion(Context ctx, String v) {
        try {
            File d = hotDir(ctx);
            if (!d.exists()) d.mkdirs();
            // Opening with append false overwrites the file, so it only ever holds the latest
            // version string.
            FileOutputStream fos = new FileOutputStream(versionFile(ctx), false);
            fos.write(v.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) { Log.e(TAG, "writeVersion: " + e.getMessage()); }
    }

    // 计算文件 md5
    private static String md5(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(f);
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
            is.close();
            byte[] b = md.digest();
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, for example
            // byte -1 becomes "ff". This gives a 32-character string comparable with the
            // lowercased manifest hashes.
            for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Buffers the whole response body in memory and decodes it as UTF-8. Any final status other
     * than 200, after following redirects, throws, and check() turns that into an error result.
     */
    private static String httpGet(String urlStr, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        if (code != 200) throw new Exception("HTTP " + code);
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        conn.disconnect();
        return new String(bos.toByteArray(), "UTF-8");
    }

    // 轻量取 JSON 字符串字段（避免引入额外依赖）
    private static String jsonStr(String json, String key) {
        if (json == null) return "";
        // Matches only a quoted string value for the key; for example "version" : "1.2" gives 1.2.
        // It returns the first match anywhere in the text, nested objects included, while numeric
        // or boolean values yield an empty string.
        Pattern p = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(json);
        if (m.find()) return m.group(1);
        return "";
    }

    /** 按清单 "resources" 段中的 {"path":"...","md5":"..."} 列表下载资源到 mp/，返回状态字符串 */
    private static String downloadResources(String manifest, Context ctx) {
        // Only the text from the "resources" key to the end of the manifest is searched, so
        // version and baseUrl are the first such fields after that key; a top-level version
        // written before resources is skipped.
        int rk = manifest.indexOf("\"resources\"");
        if (rk < 0) return "no-resources";
        String resBlock = manifest.substring(rk);
        String version = jsonStr(resBlock, "version");
        String baseUrl = jsonStr(resBlock, "baseUrl");
        if (version.isEmpty() || baseUrl.isEmpty()) return "no-resource-fields";
        String curVer = readVersionFrom(resVersionFile(ctx));
        // Skips the download only when the version matches and the .ok marker exists. The marker
        // is created after the version is written, so a run that stopped between the two downloads
        // again.
        if (version.equals(curVer) && new File(resDir(ctx), ".ok").exists()) return "res-same";

        // 解析文件列表：{"path":"...","md5":"..."}
        List<String[]> list = new ArrayList<>();
        // Each entry must be an object with path first and md5 second and no other keys; other
        // layouts are not matched. Hashes are lowercased to compare with md5() output.
        Pattern fp = Pattern.compile("\\{\\s*\"path\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"md5\"\\s*:\\s*\"([^\"]+)\"\\s*\\}");
        Matcher fm = fp.matcher(resBlock);
        while (fm.find()) list.add(new String[]{fm.group(1), fm.group(2).toLowerCase(Locale.US)});
        // Returning here happens before any directory is created or moved, so the current mp/
        // stays in place.
        if (list.isEmpty()) return "no-files";

        File activeDir = resDir(ctx);
        if (!activeDir.exists()) activeDir.mkdirs();
        // 先下载到临时目录再校验 + 切换，避免半更新状态
        File staging = new File(hotDir(ctx), "mp-staging");
        // Leftovers from a failed earlier run are removed, so staging holds only this batch.
        deleteRecursive(staging);
        if (!staging.mkdirs()) return "staging-fail";
        try {
            for (String[] fe : list) {
                String relPath = fe[0];
                String fmd5 = fe[1];
                // A rejected path aborts the whole batch; the catch deletes staging and mp/ is
                // left as it was.
                if (relPath.contains("..")) throw new Exception("非法资源路径 " + relPath);
                // For example, baseUrl "b" and path "x/y.js" join as "b/x/y.js", and baseUrl "b/"
                // gives the same, because a trailing slash is not doubled.
                String fileUrl = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + relPath;
                File dest = new File(staging, relPath);
                File parent = dest.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Each file streams straight to disk rather than into memory, with a 15 s connect
                // timeout and a 60 s read timeout.
                HttpURLConnection c = (HttpURLConnection) new URL(fileUrl).openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                int code = c.getResponseCode();
                if (code != 200) throw new Exception("资源 HTTP " + code + " " + relPath);
                InputStream is = c.getInputStream();
                FileOutputStream fos = new FileOutputStream(dest, false);
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                fos.close();
                is.close();
                c.disconnect();
                // 校验 md5（skip 未提供的空 md5）
                if (!fmd5.isEmpty()) {
                    String actual = md5(dest);
                    if (!fmd5.equals(actual)) throw new Exception("资源 MD5 不符 " + relPath);
                }
            }
            // 全部通过：切换目录
            File bak = new File(hotDir(ctx), "mp-backup");
            deleteRecursive(bak);
            // mp/ is moved out of the way before staging takes its name. If that second rename
            // fails, the backup is moved back so the previous resources stay active.
            if (activeDir.exists()) { if (!activeDir.renameTo(bak)) throw new Exception("旧资源备份失败"); }
            if (!staging.renameTo(activeDir)) {
                if (bak.exists()) bak.renameTo(activeDir);
                throw new Exception("资源生效失败");
            }
            writeVersionTo(resVersionFile(ctx), version);
            // The marker lives inside the new mp/ directory, so a later swap or rollback that
            // removes mp/ removes the marker with it.
            new File(activeDir, ".ok").createNewFile();
            deleteRecursive(bak);
            return "res-updated:" + version;
        } catch (Exception e) {
            Log.e(TAG, "downloadResources failed: " + e.getMessage());
            // Only staging is removed here. An error before the swap leaves mp/ and
            // res-version.txt untouched.
            deleteRecursive(staging);
            return "res-fail:" + e.getMessage();
        }
    }

    /**
     * Same single-read logic as readVersion, but for any file. Here it is used for
     * res-version.txt.
     */
    private static String readVersionFrom(File f) {
        try {
            if (!f.exists()) return "";
            byte[] buf = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            int n = fis.read(buf); fis.close();
            return new String(buf, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (Exception e) { return ""; }
    }
    /**
     * Creates missing parent directories first. Failures are only logged, so the caller is not
     * told when the version went unwritten.
     */
    private static void writeVersionTo(File f, String v) {
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream fos = new FileOutputStream(f, false);
            fos.write(v.getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) { Log.e(TAG, "writeVersionTo: " + e.getMessage()); }
    }
    /**
     * Deletes children before the directory itself, because File.delete removes only an empty
     * directory. A null or missing file does nothing.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }

    // ====== JS 调用接口 ======

    @PluginMethod
    public void state(PluginCall call) {
        // hasLocal uses the same 1024-byte threshold as MainActivity, so it reports whether the
        // hot page would actually be served; size is 0 when no file exists.
        Context ctx = getContext();
        JSObject ret = new JSObject();
        File f = activeFile(ctx);
        String v = readVersion(ctx);
        ret.put("hasLocal", f.exists() && f.length() > 1024);
        ret.put("version", v);
        ret.put("path", f.getAbsolutePath());
        ret.put("size", f.exists() ? f.length() : 0L);
        call.resolve(ret);
    }

    /** 检查清单并按需下载。返回 { updated: bool, version: str, size: n, resources: str } */
    @PluginMethod
    public void check(PluginCall call) {
        // Runs on a new thread because the network and file I/O block. Every failure resolves with
        // updated false and an error message rather than rejecting the call.
        new Thread(() -> {
            Context ctx = getContext();
            JSObject ret = new JSObject();
            try {
                String manifestUrl = MANIFEST_URL + "?t=" + System.currentTimeMillis();
                String manifest = httpGet(manifestUrl, 12000);
                String version = jsonStr(manifest, "version");
                String htmlUrl = jsonStr(manifest, "htmlUrl");
                String md5 = jsonStr(manifest, "md5").toLowerCase(Locale.US);
                // Both fields are required before anything is downloaded, including resources.
                if (version.isEmpty() || htmlUrl.isEmpty()) throw new Exception("清单缺少字段");
                // ① 同步资源（mp/，可选）：version 相同则跳过；md5 不符则丢弃整批
                //    ——资源失败不影响 HTML
                String resStatus = downloadResources(manifest, ctx);
                Log.i(TAG, "resources: " + resStatus);
                // ② HTML 同步（核心）
                String curVer = readVersion(ctx);
                // force is detected by substring, accepting true with zero or one space after the
                // colon, wherever it appears in the manifest.
                boolean force = manifest.contains("\"force\":true") || manifest.contains("\"force\": true");

                // Only existence of index.html is checked here, not the 1024-byte minimum the
                // route processor applies.
                if (!force && version.equals(curVer) && activeFile(ctx).exists()) {
                    ret.put("updated", false);
                    ret.put("version", curVer);
                    ret.put("reason", "same");
                    ret.put("resources", resStatus);
                    call.resolve(ret);
                    return;
                }

                File dir = hotDir(ctx);
                if (!dir.exists()) dir.mkdirs();
                // Downloading to a temp file means the served index.html is replaced only by a
                // complete, verified file.
                File tmp = new File(dir, "index.html.tmp");
                HttpURLConnection htmlConn = (HttpURLConnection) new URL(htmlUrl).openConnection();
                htmlConn.setRequestMethod("GET");
                htmlConn.setConnectTimeout(15000);
                htmlConn.setReadTimeout(20000);
                int code = htmlConn.getResponseCode();
                if (code != 200) throw new Exception("HTML HTTP " + code);
                InputStream is = htmlConn.getInputStream();
                FileOutputStream fos = new FileOutputStream(tmp, false);
                byte[] buf = new byte[65536];
                int n;
                long got = 0;
                while ((n = is.read(buf)) > 0) { fos.write(buf, 0, n); got += n; }
                fos.close();
                is.close();
                htmlConn.disconnect();
                // Responses under 1024 bytes are rejected before hashing, since the route
                // processor would ignore such a file anyway. The temp file is overwritten on the
                // next attempt.
                if (got < 1024) throw new Exception("HTML 过小 (" + got + ")");

                if (!md5.isEmpty()) {
                    String actual = md5(tmp);
                    if (!md5.equals(actual)) { tmp.delete(); throw new Exception("MD5 校验失败"); }
                }
                File active = activeFile(ctx);
                File bak = new File(dir, "index.html.bak");
                // The current page becomes index.html.bak, so it can be restored if the temp
                // rename fails; version.txt is written only after the swap succeeds.
                if (active.exists()) { bak.delete(); active.renameTo(bak); }
                if (!tmp.renameTo(active)) {
                    if (bak.exists()) bak.renameTo(active);
                    throw new Exception("生效文件替换失败");
                }
                writeVersion(ctx, version);
                bak.delete();

                ret.put("updated", true);
                ret.put("version", version);
                ret.put("size", active.length());
                ret.put("resources", resStatus);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "check failed: " + e.getMessage());
                JSObject err = new JSObject();
                err.put("updated", false);
                // Some exceptions carry a null message, so toString supplies at least the
                // exception class name.
                err.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
                call.resolve(err);
            }
        }).start();
    }

    /** 测试用：把原 assets/index.html 复制到 hot/index.html（并注入"测试版"标记） */
    @PluginMethod
    public void applyTest(PluginCall call) {
        // Builds a hot page from the bundled public/index.html, inserting a fixed banner right
        // after the '>' of the first body tag; for example, "<body class=x>" is followed by the
        // div. Without a body tag the page is copied unchanged.
        new Thread(() -> {
            try {
                Context ctx = getContext();
                InputStream is = ctx.getAssets().open("public/index.html");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                is.close();
                String html = new String(bos.toByteArray(), "UTF-8");
                int bi = html.indexOf("<body");
                if (bi >= 0) {
                    int gt = html.indexOf('>', bi);
                    if (gt > bi) {
                        String banner = "<div style='position:fixed;top:0;left:0;right:0;z-index:999999;background:#c0392b;color:#fff;text-align:center;padding:8px;font:bold 14px sans-serif'>热更新测试版 · 未重装即生效</div>";
                        html = html.substring(0, gt + 1) + banner + html.substring(gt + 1);
                    }
                }
                File dir = hotDir(ctx);
                if (!dir.exists()) dir.mkdirs();
                // Written directly with no temp file and no size check; the 1024-byte threshold
                // still decides whether MainActivity serves it.
                FileOutputStream fos = new FileOutputStream(new File(dir, "index.html"), false);
                fos.write(html.getBytes("UTF-8"));
                fos.close();
                // Unless the manifest uses this exact string, the next check() sees a different
                // version and replaces this test page.
                writeVersion(ctx, "TEST-" + System.currentTimeMillis());
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("size", new File(dir, "index.html").length());
                call.resolve(ret);
            } catch (Exception e) {
                // Unlike check(), failures here reject the call instead of resolving.
                call.reject("APPLY_TEST_FAILED: " + e.getMessage());
            }
        }).start();
    }

    /** 清除热更文件，回到 APK 内置版本 */
    @PluginMethod
    public void rollback(PluginCall call) {
        // Runs on the calling thread. With both version files gone, their reads return empty, so
        // the next check() downloads the page and resources again.
        try {
            Context ctx = getContext();
            File f = activeFile(ctx);
            if (f.exists()) f.delete();
            File v = versionFile(ctx);
            if (v.exists()) v.delete();
            // 同时清掉热更资源，回到内置
            deleteRecursive(resDir(ctx));
            File rv = resVersionFile(ctx);
            if (rv.exists()) rv.delete();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("ROLLBACK_FAILED: " + e.getMessage());
        }
    }
}
