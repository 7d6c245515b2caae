/*
 * Starts MainActivity through WebLayer under Robolectric and checks what startup leaves behind. It
 * verifies the Capacitor bridge, the six named plugins and the first page loaded into the WebView.
 * It then calls the DeviceId plugin with ANDROID_ID both set and unset.
 */
package cn.rennovo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startMakesTheBridgeRegistersTheSixPluginsAndLoadsTheWebApp() {
        WebLayer web = new WebLayer();
        assertNotNull(web.activity.getBridge());
        for (String name : new String[] { "AlbumScanner", "FileSaver", "PayBrowser", "AppUpdater", "DeviceId", "HotUpdate" }) {
            assertNotNull(name, web.activity.getBridge().getPlugin(name));
        }
        assertEquals("https://localhost", shadowOf(web.webView()).getLastLoadedUrl());
    }

    @Test
    public void deviceIdAnswersTheAndroidIdOrNothing() throws Exception {
        WebLayer web = new WebLayer();
        // The value written to Settings.Secure is exactly what DeviceId must return.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        JSONObject answer = web.call("DeviceId", "get", new JSObject());
        assertTrue(answer.getBoolean("success"));
        assertEquals("9774d56d682e549c", answer.getJSONObject("data").getString("id"));

        // With ANDROID_ID cleared, the call still succeeds and id is an empty string rather than
        // missing.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", web.call("DeviceId", "get", new JSObject()).getJSONObject("data").getString("id"));
    }
}
