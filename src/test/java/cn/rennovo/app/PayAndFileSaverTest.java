/*
 * Covers the PayBrowser and FileSaver bridge plugins and the PayWebActivity screen, calling the
 * plugins through WebLayer.call, which returns the JSON message Capacitor sent back.
 * PayBrowser.open trims the url and starts PayWebActivity with it as the "url" extra. The activity
 * loads that url and keeps https navigation in its own WebView. It hands other schemes to the
 * system with ACTION_VIEW, and its back key steps through history before finishing. FileSaver.save
 * decodes base64 data into a media row filed under Download/.
 */
package cn.rennovo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayAndFileSaverTest {

    @Test
    public void payBrowserOpensThePayPageWithTheUrlAndRejectsNone() throws Exception {
        WebLayer web = new WebLayer();
        // The url has spaces on both sides; the extra checked below shows they are trimmed off.
        JSONObject answer = web.call("PayBrowser", "open", new JSObject().put("url", " https://pay.example/o/1 "));
        assertTrue(answer.getJSONObject("data").getBoolean("opened"));
        Intent started = web.started.get(web.started.size() - 1);
        assertEquals(PayWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://pay.example/o/1", started.getStringExtra("url"));

        // A url of only a space counts as missing, and the call is answered with success false and
        // the message "url required".
        JSONObject rejected = web.call("PayBrowser", "open", new JSObject().put("url", " "));
        assertFalse(rejected.getBoolean("success"));
        assertEquals("url required", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void payPageLoadsTheUrlHandsOtherSchemesToTheSystemAndGoesBack() {
        PayWebActivity page = Robolectric.buildActivity(PayWebActivity.class,
            new Intent().putExtra("url", "https://pay.example/o/1")).setup().get();
        // Finds the page's WebView as the first child of the content frame, so it relies on the
        // WebView being set as the whole content view.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://pay.example/o/1", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // False means the WebView loads the https link itself; true for the custom scheme means
        // the app took it over, and the intent read next is the one it handed to the system.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://pay.example/o/1/next"));
        assertTrue(client.shouldOverrideUrlLoading(view, "payapp://pay?order=1"));
        Intent handed = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("payapp://pay?order=1", handed.getDataString());

        // While there is history, back stays in the page; once canGoBack is false the same key
        // finishes the activity.
        shadowOf(view).setCanGoBack(true);
        page.onBackPressed();
        assertFalse(page.isFinishing());
        shadowOf(view).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void fileSaverWritesTheBytesIntoDownloadsAndRejectsNoData() throws Exception {
        WebLayer web = new WebLayer();
        // Non-ASCII CSV text encoded as UTF-8, so the round trip compares bytes, not characters.
        byte[] bytes = "日期,金额\n2026-12-01,42\n".getBytes(UTF_8);
        JSONObject answer = web.call("FileSaver", "save",
            new JSObject().put("name", "bill.csv").put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        // The returned uri names the row inserted into the media provider WebLayer registers;
        // opening it through the content resolver reads that row's file.
        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        try (InputStream in = web.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor c = web.activity.getContentResolver().query(uri, new String[] { "_display_name", "relative_path" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("bill.csv", c.getString(0));
            // The saved item keeps the given display name and is filed under the Download/
            // relative path.
            assertEquals("Download/", c.getString(1));
        }

        // Without a "data" field the plugin rejects the call with a message beginning "BAD_DATA:
        // ".
        JSONObject rejected = web.call("FileSaver", "save", new JSObject().put("name", "bill.csv"));
        assertTrue(rejected.getJSONObject("error").getString("message").startsWith("BAD_DATA: "));
    }
}
