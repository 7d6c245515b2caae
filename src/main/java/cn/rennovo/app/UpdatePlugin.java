/*
 * Implements a Capacitor plugin that lets the web layer check for, download and install an app
 * update package. startDownload reads the package size with a HEAD request. A pool of worker
 * threads then claims 2 MB segments from a shared counter, writes each into one preallocated .part
 * file under a lock, and reports percent changes through the updateProgress event; when every
 * segment is written, the file is renamed to .apk. The downloading and cancelRequested flags,
 * lastPercent and apkFile are shared between the JS-facing methods and those threads. install
 * needs resolveApk to find a package over 1 MiB and, on Android 8+, the unknown-sources
 * permission; it tries a PackageInstaller session first, then install intents.
 */
package cn.rennovo.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native updater plugin, exposed to JS as "AppUpdater". Downloads the update
 * APK in parallel ranges into the cache directory and installs it through a
 * PackageInstaller session, falling back to an install intent.
 */
@CapacitorPlugin(name = "AppUpdater")
public class UpdatePlugin extends Plugin {

    /**
     * JS listeners must subscribe under exactly this name to receive notifyProgress events.
     */
    private static final String EVENT_PROGRESS = "updateProgress";

    /** In-flight download; guards against concurrent startDownload calls. */
    private volatile boolean downloading = false;
    /** Set by cancel(); the download workers abort when this flips. */
    private volatile boolean cancelRequested = false;
    /** Last percent reported to JS, -1 before the first report. */
    private volatile int lastPercent = -1;
    /** The completed APK, or null while nothing's been downloaded. */
    private File apkFile = null;
    /**
     * Returns the remembered apkFile if it still exists and exceeds 1 MiB (1,048,576 bytes).
     * Otherwise it scans cache/update for the most recently modified .apk and adopts it only if
     * that file also exceeds 1 MiB, so a package left by an earlier run is found again. Only the
     * newest .apk is size-checked; an older one is not tried. Returns null when the directory is
     * missing (listFiles gives null) or holds no qualifying file.
     */
    private File resolveApk() {
        if (apkFile != null && apkFile.exists() && apkFile.length() > 1_048_576) return apkFile;
        File dir = new File(getContext().getCacheDir(), "update");
        File[] list = dir.listFiles();
        if (list == null) return null;
        File best = null;
        for (File f : list) {
            if (!f.getName().endsWith(".apk")) continue;
            if (best == null || f.lastModified() > best.lastModified()) best = f;
        }
        if (best != null && best.length() > 1_048_576) {
            apkFile = best;
            return apkFile;
        }
        return null;
    }

    /**
     * From API 26 this asks PackageManager whether this app may install packages; below that it
     * returns true without checking anything.
     */
    private boolean canInstall() {
        if (Build.VERSION.SDK_INT >= 26) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /** JS polls this: has package? can install? downloading?  */
    @PluginMethod
    public void state(PluginCall call) {
        JSObject r = new JSObject();
        File f = resolveApk();
        r.put("hasPackage", f != null);
        r.put("canInstall", canInstall());
        r.put("downloading", downloading);
        // size is 0 when resolveApk finds nothing, so JS can tell an empty state from a tiny file.
        r.put("size", f != null ? f.length() : 0L);
        call.resolve(r);
    }

    /** Open the system 「安装未知应用」 page (Android 8+). For older Android the
     *  permission is global and we just open the general security settings. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent intent;
            // On API 26+ the package: URI opens the unknown-sources page for this app alone rather
            // than a global list.
            if (Build.VERSION.SDK_INT >= 26) {
                String pkg = getContext().getPackageName();
                intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + pkg));
            } else {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            // NEW_TASK lets the launch work whether or not getContext() is an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            // Any launch failure, such as no activity handling the settings action, rejects with
            // the SETTINGS_FAILED prefix.
            call.reject("SETTINGS_FAILED: " + e.getMessage());
        }
    }

    /** Start a background download of `url` → cache/update/shiguang-new.apk.
     * Progress streams to JS via the `updateProgress` event. */
    @PluginMethod
    public void startDownload(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("NO_URL: 缺少下载地址");
            return;
        }
        // Only one download at a time; a second call is answered with "already".
        if (downloading) {
            JSObject r = new JSObject();
            r.put("already", true);
            call.resolve(r);
            return;
        }
        // The flags are set on the calling thread before the worker starts, so a quick second call
        // already sees downloading. cancelRequested is cleared so an earlier cancel cannot abort
        // this run. lastPercent is reset to -1 so the first percent, even 0, is reported.
        downloading = true;
        cancelRequested = false;
        lastPercent = -1;
        // The "started" ack and the download's result below both answer this call.
        call.setKeepAlive(true);
        // The whole download runs on this thread. The method itself returns after the ack below.
        new Thread(() -> {
            File part = null;
            File out = null;
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try {
                File dir = new File(getContext().getCacheDir(), "update");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new Exception("缓存目录不可写");
                }
                // Deleting every old .apk and .part makes resolveApk return null while
                // downloading, since apkFile's file no longer exists.
                File[] old = dir.listFiles();
                if (old != null) {
                    for (File f : old) {
                        if (f.getName().endsWith(".apk") || f.getName().endsWith(".part"))
                            f.delete();
                    }
                }
                part = new File(dir, "shiguang-new.apk.part");
                out = new File(dir, "shiguang-new.apk");

                // Probe size with HEAD
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != 200) throw new Exception("服务器返回 " + code);
                // getContentLengthLong gives -1 when the server sends no length. That also fails
                // the 1 MiB check below.
                final long total = conn.getContentLengthLong();
                conn.disconnect();
                if (total < 1_048_576) {
                    throw new Exception("安装包异常（只有 " + total + " 字节）");
                }

                raf = new RandomAccessFile(part, "rw");
                // Preallocating to the full size lets segments be written at any offset and in any
                // order.
                raf.setLength(total);
                // Download in 2 MB ranges over up to 12 parallel connections.
                final int CHUNK = 2 * 1024 * 1024;
                final int PARALLEL = 12;
                // Ceiling division. For total 5,000,000 and CHUNK 2,097,152: 7,097,151 / 2,097,152
                // = 3 segments, the last spanning 4,194,304 to 5,000,000. Then min(12, 3) = 3
                // workers start.
                final int segments = (int) ((total + CHUNK - 1) / CHUNK);
                final AtomicInteger nextSeg = new AtomicInteger(0);
                final AtomicLong bytesOK = new AtomicLong(0);
                final AtomicReference<String> firstErr = new AtomicReference<>(null);
                // One count per worker, so await returns only after every worker has exited,
                // whether it finished, failed or saw a cancel.
                final CountDownLatch done = new CountDownLatch(Math.min(PARALLEL, segments));
                for (int t = 0; t < Math.min(PARALLEL, segments); t++) {
                    // raf is reassigned and so is not effectively final; the lambda needs this
                    // final copy.
                    final RandomAccessFile fraf = raf;
                    Thread worker = new Thread(() -> {
                        try {
                            while (!cancelRequested) {
                                // getAndIncrement hands each segment index to exactly one worker.
                                // A worker keeps claiming until the index passes segments or
                                // another worker has recorded an error.
                                int seg = nextSeg.getAndIncrement();
                                if (seg >= segments || firstErr.get() != null) return;
                                long from = (long) seg * CHUNK;
                                long to = Math.min(total, from + CHUNK); // exclusive
                                HttpURLConnection c2 = (HttpURLConnection) new URL(url).openConnection();
                                // HTTP range ends are inclusive, hence to - 1. The third segment
                                // above requests bytes=4194304-4999999.
                                c2.setRequestProperty("Range", "bytes=" + from + "-" + (to - 1));
                                c2.setConnectTimeout(20000);
                                c2.setReadTimeout(30000);
                                c2.connect();
                                int rc = c2.getResponseCode();
                                // 206 means the range was honoured; 200 means the server sent the
                                // whole body from byte 0.
                                if (rc != 206 && rc != 200) {
                                    throw new Exception("分片 HTTP " + rc);
                                }
                                InputStream in = c2.getInputStream();
                                byte[] buf = new byte[65536];
                                // A 200 ignores the range and sends the whole file: skip to this
                                // segment, and stop at its end.
                                for (long skip = rc == 200 ? from : 0; skip > 0; ) {
                                    // For a 200 response to segment 2, this reads and discards
                                    // 4,194,304 bytes before the segment's data begins.
                                    int k = in.read(buf, 0, (int) Math.min(buf.length, skip));
                                    if (k < 0) break;
                                    skip -= k;
                                }
                                long pos = from;
                                int n;
                                // Each read is capped at to - pos, so a worker never writes past
                                // its segment. The loop ends on end of stream or when pos reaches
                                // to.
                                while (pos < to && (n = in.read(buf, 0, (int) Math.min(buf.length, to - pos))) > 0) {
                                    if (cancelRequested) {
                                        in.close();
                                        c2.disconnect();
                                        throw new Exception("CANCELED");
                                    }
                                    // All workers share one file pointer, so seek and write must
                                    // happen together under the lock. Otherwise another worker
                                    // could move the pointer between them.
                                    synchronized (fraf) {
                                        fraf.seek(pos);
                                        fraf.write(buf, 0, n);
                                    }
                                    pos += n;
                                    long got = bytesOK.addAndGet(n);
                                    // got is the running total across all workers. For example,
                                    // 2,500,000 of 5,000,000 gives 50.
                                    int pct = (int) ((got * 100) / total);
                                    int last = lastPercent;
                                    // Only the worker whose compare-and-set succeeds sends the
                                    // event, so each percent value is reported at most once.
                                    if (pct != last && compareAndSetLastPercent(last, pct)) {
                                        notifyProgress(pct, got, total);
                                    }
                                }
                                in.close();
                                c2.disconnect();
                                // An early end of stream leaves pos short of to. That becomes this
                                // segment's error, with both offsets in the message.
                                if (pos != to) throw new Exception("分片不完整（" + pos + "/" + to + "）");
                            }
                            // The while condition only fails when cancelRequested is set, because
                            // normal completion returns from inside the loop. Reaching here
                            // therefore means a cancel.
                            throw new Exception("CANCELED");
                        } catch (Exception e) {
                            // The first error wins and later ones are dropped. Other workers see
                            // it at their next claim and return.
                            firstErr.compareAndSet(null, e.getMessage() == null ? e.toString() : e.getMessage());
                        } finally {
                            done.countDown();
                        }
                    });
                    worker.start();
                }
                done.await();
                // The file is closed before it is deleted. A cancel resolves with canceled: true
                // rather than rejecting.
                if (cancelRequested || "CANCELED".equals(firstErr.get())) {
                    raf.close();
                    part.delete();
                    JSObject r = new JSObject();
                    r.put("ok", false);
                    r.put("canceled", true);
                    call.resolve(r);
                    return;
                }
                // The worker's message is rethrown so the outer catch rejects with
                // DOWNLOAD_FAILED.
                if (firstErr.get() != null) throw new Exception(firstErr.get());
                raf.close();
                if (part.length() != total) {
                    throw new Exception("下载不完整（" + part.length() + "/" + total + " 字节）");
                }
                // The .apk name appears only after all workers succeeded, so resolveApk never
                // adopts a partly written .part file.
                if (!part.renameTo(out)) {
                    throw new Exception("安装包保存失败");
                }
                apkFile = out;
                // This 100 is sent unconditionally, so a listener may receive 100 twice if a
                // worker already reported it.
                notifyProgress(100, total, total);
                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("size", out.length());
                r.put("path", out.getAbsolutePath());
                call.resolve(r);
            } catch (Exception e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                if ("CANCELED".equals(msg)) {
                    JSObject r = new JSObject();
                    r.put("ok", false);
                    r.put("canceled", true);
                    call.resolve(r);
                } else {
                    call.reject("DOWNLOAD_FAILED: " + msg);
                }
            } finally {
                // Clearing the flags here lets the next startDownload run after success, failure
                // or cancel. release drops the kept-alive call once its final result is sent.
                downloading = false;
                cancelRequested = false;
                call.release(getBridge());
                try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
                try { if (raf != null) raf.close(); } catch (Exception ignored) {}
            }
        }).start();
        // This ack resolves the call while the thread keeps working. The thread's later resolve or
        // reject goes out on the same kept-alive call.
        JSObject ack = new JSObject();
        ack.put("started", true);
        call.resolve(ack);
    }

    /**
     * compareAndSet for the last reported percent, so concurrent workers
     * report each percent only once.
     */
    private boolean compareAndSetLastPercent(int expected, int next) {
        // Locking on the plugin makes the check and the update one step across workers.
        synchronized (this) {
            if (lastPercent == expected) { lastPercent = next; return true; }
            return false;
        }
    }

    private void notifyProgress(int percent, long bytes, long total) {
        JSObject data = new JSObject();
        data.put("percent", percent);
        data.put("bytes", bytes);
        data.put("total", total);
        // Listener errors are swallowed, so progress reporting cannot abort a worker.
        try { notifyListeners(EVENT_PROGRESS, data); } catch (Exception ignored) {}
    }

    /** Cancel an in-flight download. The workers notice at their next read. */
    @PluginMethod
    public void cancel(PluginCall call) {
        // Only the flag is set, and the call resolves at once, before the workers stop. The
        // canceled result arrives through the startDownload call. With no download running, the
        // flag is cleared by the next startDownload.
        cancelRequested = true;
        call.resolve();
    }

    /** Write the APK into a PackageInstaller session and commit it. */
    private void installBySession(File apk) throws Exception {
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // MODE_FULL_INSTALL writes a complete package. The session ID also serves as the
        // PendingIntent request code, which keeps each session's intent distinct.
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            InputStream in = new FileInputStream(apk);
            // The declared length is the APK's size, so the session expects exactly that many
            // bytes.
            OutputStream out = session.openWrite("shiguang-new.apk", 0, apk.length());
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // fsync flushes the written bytes before the stream is closed and the session
            // committed.
            session.fsync(out);
            out.close();
            in.close();
            // setPackage limits the status broadcast to this app.
            Intent result = new Intent("cn.rennovo.app.INSTALL_STATUS").setPackage(getContext().getPackageName());
            // Mutable: the installer fills the status (and its confirmation intent) into it.
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), sessionId, result,
                    (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns once the session is handed to the system. The outcome arrives later
            // as the INSTALL_STATUS broadcast, not here.
            session.commit(pi.getIntentSender());
        } catch (Exception e) {
            // On any failure the session is abandoned so it does not linger, and the error
            // propagates to install's fallback.
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /** Install the downloaded APK through a PackageInstaller session; if that
     * fails, fall back to an install intent on a FileProvider URI. */
    @PluginMethod
    public void install(PluginCall call) {
        try {
            File f = resolveApk();
            if (f == null || !f.exists()) {
                call.reject("NO_PACKAGE: 安装包还没下载好");
                return;
            }

            // Without the permission the call is rejected before any installer is tried. JS can
            // then call openInstallSettings.
            if (Build.VERSION.SDK_INT >= 26 && !canInstall()) {
                call.reject("NEED_PERMISSION: 需要允许「安装未知应用」");
                return;
            }

            // 1. PackageInstaller session.
            try {
                // A resolved via "session" means only that the commit was issued. Any exception,
                // including from abandon, drops to the intent path.
                installBySession(f);
                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("via", "session");
                call.resolve(r);
                return;
            } catch (Exception ignored) {
                // fall through to Intent fallback
            }

            // 2. FileProvider Intent install.
            String authority = getContext().getPackageName() + ".fileprovider";
            // getUriForFile throws if the file is not under a path configured for this authority.
            // That exception lands in the outer catch as INSTALL_FAILED.
            Uri uri = FileProvider.getUriForFile(getContext(), authority, f);
            try {
                // ACTION_INSTALL_PACKAGE is tried first. If starting it throws, the same URI is
                // sent as a plain VIEW intent.
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI without file access of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e2) {
                // Fall back to a plain VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            // via "intent" means only that an installer screen was launched.
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("via", "intent");
            call.resolve(r);
        } catch (Exception e) {
            call.reject("INSTALL_FAILED: " + e.getMessage());
        }
    }

    /** Version name and code of the installed app. */
    @PluginMethod
    public void currentVersion(PluginCall call) {
        JSObject r = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            r.put("versionName", pi.versionName == null ? "" : pi.versionName);
            // getLongVersionCode exists from API 28. Older devices read the int versionCode,
            // widened to long so both branches report the same type.
            if (Build.VERSION.SDK_INT >= 28) {
                r.put("versionCode", pi.getLongVersionCode());
            } else {
                r.put("versionCode", (long) pi.versionCode);
            }
        } catch (Exception e) {
            // If the package lookup fails, JS receives an empty name and code 0 instead of a
            // rejection.
            r.put("versionName", "");
            r.put("versionCode", 0);
        }
        call.resolve(r);
    }
}
