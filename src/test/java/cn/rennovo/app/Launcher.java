package cn.rennovo.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): MainActivity started as Android starts it, under Robolectric, and
 * the web layer played from a file of calls (-Dcalls, one message a line, as the web layer posts it to
 * window.androidBridge). Prints each call, what Capacitor sends back to the WebView (answers and
 * events) and each activity the call starts. -Dphotos=folder fills the gallery with its image files
 * (subfolder as relative_path, times from the file) and the system chooser answers with them;
 * -Dserve=folder serves a folder on 127.0.0.1, written $SERVER in the calls, and HotUpdate's manifest
 * host is sent there. The user grants each permission asked.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        String server = "";
        if (System.getProperty("serve") != null) {
            server = new FileServer(new File(System.getProperty("serve"))).url;
            WebLayer.route(new URL(HotUpdatePlugin.MANIFEST_URL).getHost(), server);
        }
        WebLayer web = new WebLayer();
        // A phone has an Android ID from its first start; Robolectric's has none.
        Settings.Secure.putString(web.activity.getContentResolver(), Settings.Secure.ANDROID_ID,
            Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE));
        if (System.getProperty("photos") != null) web.pickAnswer = fillGallery(web, Paths.get(System.getProperty("photos")));
        int shown = web.messages.size();
        int starts = web.started.size();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            line = line.replace("$SERVER", server);
            System.out.println("> " + line);
            String callbackId = web.post(line);
            // addListener has no answer of its own: its events come later, under its callbackId.
            web.settle(line.contains("\"addListener\"") ? null : callbackId, 500);
            for (; shown < web.messages.size(); shown++) {
                // Base64 images are cut short for reading.
                System.out.println("< " + web.messages.get(shown).toString().replaceAll("(\"base64\":\"[^\"]{60})[^\"]+", "$1..."));
            }
            for (; starts < web.started.size(); starts++) System.out.println("started " + web.started.get(starts).toUri(0));
        }
    }

    private static Intent fillGallery(WebLayer web, Path folder) throws Exception {
        List<Path> images;
        try (Stream<Path> files = Files.walk(folder)) {
            images = files.filter(p -> p.toString().matches("(?i).*\\.(jpe?g|png|webp|gif|bmp)")).sorted().collect(Collectors.toList());
        }
        ClipData chosen = null;
        for (Path image : images) {
            Path parent = folder.relativize(image).getParent();
            long modified = Files.getLastModifiedTime(image).toMillis();
            Uri uri = web.addToGallery(image.toAbsolutePath().toFile(), parent == null ? "" : parent.toString().replace('\\', '/') + "/",
                modified, modified / 1000);
            if (chosen == null) chosen = ClipData.newRawUri("photos", uri);
            else chosen.addItem(new ClipData.Item(uri));
        }
        if (chosen == null) return null;
        Intent answer = new Intent();
        answer.setClipData(chosen);
        return answer;
    }
}
