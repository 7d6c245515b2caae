/*
 * Tests the AppUpdater plugin against a FileServer that serves a fresh temporary folder for each
 * test. startDownload answers at once, then fetches the APK into the cache's
 * update/shiguang-new.apk. It sends updateProgress events and finally resolves the kept callback
 * of the start call. The tests also cover a missing url, a second start while one runs, cancel,
 * and the refusal of a too-small file. They check installing through a PackageInstaller session
 * and its confirmation intent, currentVersion, and the unknown-sources settings screen.
 * WebLayer.settle runs the main looper until messages stop arriving.
 */
package cn.rennovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * TemporaryFolder gives each test a new directory that is removed afterwards, so files from
     * one test never reach the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File site;
    private FileServer server;
    private byte[] apk;

    @Before
    public void serve() throws Exception {
        site = folder.getRoot();
        // 3 × 1024 × 1024 + 12345 = 3,158,073 bytes from a fixed seed, so the content repeats
        // between runs; any lost or repeated part of the download fails the byte comparison.
        apk = new byte[3 * 1024 * 1024 + 12345];
        new Random(7).nextBytes(apk);
        Files.write(new File(site, "app.apk").toPath(), apk);
        // A 1000-byte file of zeros, which the plugin must refuse as too small.
        Files.write(new File(site, "small.apk").toPath(), new byte[1000]);
        server = new FileServer(site);
    }

    @After
    public void stop() {
        // Stops the server after each test so the next one starts its own.
        server.close();
    }

    private static File downloaded(WebLayer web) {
        // Where a finished download is expected, under the activity's cache directory.
        return new File(web.activity.getCacheDir(), "update/shiguang-new.apk");
    }

    @Test
    public void startDownloadFetchesThePackageInRangesWithProgressEvents() throws Exception {
        WebLayer web = new WebLayer();
        // Posted without waiting; its callbackId is where updateProgress events arrive, and
        // web.last gives the newest of them.
        String listener = web.post("AppUpdater", "addListener", new JSObject().put("eventName", "updateProgress"));
        // This answer comes at once and only says the download started; the result comes later
        // under the same callbackId.
        JSONObject ack = web.call("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/app.apk"));
        assertTrue(ack.getJSONObject("data").getBoolean("started"));
        // Kept: the web layer keeps the call's callback for the result that follows.
        assertTrue(ack.getBoolean("save"));
        // No callbackId to wait for, so settle returns once nothing new has arrived for 1000 ms.
        web.settle(null, 1000);
        // last returns the newest message for an id, so after settling this is the download's
        // final result rather than the first "started" answer.
        assertTrue(web.last(ack.getString("callbackId")).getJSONObject("data").getBoolean("ok"));
        JSONObject progress = web.last(listener).getJSONObject("data");
        // The last progress event reports 100 percent and a total equal to the file length.
        assertEquals(100, progress.getInt("percent"));
        assertEquals(apk.length, progress.getLong("total"));
        assertArrayEquals(apk, Files.readAllBytes(downloaded(web).toPath()));
        JSONObject state = web.call("AppUpdater", "state", new JSObject()).getJSONObject("data");
        assertTrue(state.getBoolean("hasPackage"));
        assertEquals(apk.length, state.getLong("size"));
        assertFalse(state.getBoolean("downloading"));

        // The package must also be readable through the app's FileProvider authority, the form an
        // installer is handed.
        try (InputStream in = web.activity.getContentResolver().openInputStream(
                FileProvider.getUriForFile(web.activity, "cn.rennovo.app.fileprovider", downloaded(web)))) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // With ranges turned off on the server, the same download must still produce the whole
        // file at the same path.
        server.ranges = false;
        web.call("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/app.apk"));
        web.settle(null, 1000);
        assertArrayEquals(apk, Files.readAllBytes(downloaded(web).toPath()));
    }

    @Test
    public void startDownloadNeedsAUrlRunsOnceCancelsAndRefusesASmallFile() throws Exception {
        WebLayer web = new WebLayer();
        // With no url the call fails at once with a message beginning NO_URL.
        assertTrue(web.call("AppUpdater", "startDownload", new JSObject()).getJSONObject("error").getString("message").startsWith("NO_URL"));

        // A 100 ms server pause keeps the first download running while the second start and the
        // cancel arrive.
        server.pauseMs = 100;
        String first = web.post("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/app.apk"));
        // A second start during a running download is answered with already true and starts
        // nothing new.
        assertTrue(web.call("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/app.apk"))
            .getJSONObject("data").getBoolean("already"));
        web.call("AppUpdater", "cancel", new JSObject());
        web.settle(null, 1000);
        // After cancel the first call resolves with canceled true, state reports no package and
        // the update directory is empty, so no partial file is left.
        assertTrue(web.last(first).getJSONObject("data").getBoolean("canceled"));
        assertFalse(web.call("AppUpdater", "state", new JSObject()).getJSONObject("data").getBoolean("hasPackage"));
        assertEquals(0, new File(web.activity.getCacheDir(), "update").list().length);

        String small = web.post("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/small.apk"));
        web.settle(null, 500);
        // The small file is refused with an error naming its 1000-byte size, and no package file
        // is kept.
        assertTrue(web.last(small).getJSONObject("error").getString("message").contains("1000"));
        assertFalse(downloaded(web).exists());
    }

    @Test
    public void installCommitsASessionWhoseConfirmationTheReceiverShows() throws Exception {
        WebLayer web = new WebLayer();
        // Install before any download fails with NO_PACKAGE; after a download it fails with
        // NEED_PERMISSION until the package manager allows install requests.
        assertTrue(web.call("AppUpdater", "install", new JSObject()).getJSONObject("error").getString("message").startsWith("NO_PACKAGE"));
        web.call("AppUpdater", "startDownload", new JSObject().put("url", server.url + "/app.apk"));
        web.settle(null, 1000);
        assertTrue(web.call("AppUpdater", "install", new JSObject()).getJSONObject("error").getString("message").startsWith("NEED_PERMISSION"));

        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // An answer with via "session" means install went through a PackageInstaller session; the
        // test takes the first one's id.
        assertEquals("session", web.call("AppUpdater", "install", new JSObject()).getJSONObject("data").getString("via"));
        PackageInstaller installer = web.activity.getPackageManager().getPackageInstaller();
        int sessionId = installer.getAllSessions().get(0).getSessionId();

        // The installer fills the status, here a request for the user's confirmation, into the sender
        // that the session was committed with (Robolectric's own report fills in nothing).
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(installer.openSession(sessionId)), "statusReceiver");
        // Sends STATUS_PENDING_USER_ACTION with a CONFIRM_INSTALL intent to the session's status
        // receiver; the app must start that intent, which then appears last in web.started.
        status.sendIntent(web.activity, 0, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null);
        web.settle(null, 100);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", web.started.get(web.started.size() - 1).getAction());
    }

    @Test
    public void currentVersionAndInstallSettings() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject version = web.call("AppUpdater", "currentVersion", new JSObject()).getJSONObject("data");
        // currentVersion answers with the installed package's versionName and versionCode.
        assertEquals("1.0", version.getString("versionName"));
        assertEquals(1, version.getLong("versionCode"));
        web.call("AppUpdater", "openInstallSettings", new JSObject());
        Intent started = web.started.get(web.started.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The settings screen is opened for the app's own package through a package: URI.
        assertEquals(Uri.parse("package:cn.rennovo.app"), started.getData());
    }
}
