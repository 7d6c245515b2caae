/*
 * Tests the HotUpdate plugin against manifests, pages and resources that a local FileServer serves
 * from a temporary folder. The manifest URL's host is routed to that server. Each test publishes
 * files with publish, asks the plugin to check, and then compares the pages the WebView would get,
 * the plugin's state and its answers. The tests also cover a forced reinstall, a rollback to the
 * bundled page, MD5 and size rejections, and the test page.
 */
package cn.rennovo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    /**
     * Text that the bundled page contains, used to tell it apart from an installed version.
     */
    private static final String BUNDLED = "正在加载";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File site;
    private FileServer server;

    @Before
    public void serve() throws Exception {
        site = folder.getRoot();
        server = new FileServer(site);
        // Sends requests for the host of HotUpdatePlugin.MANIFEST_URL to the local server, so the
        // plugin reads app/manifest.json from site.
        WebLayer.route(new URL(HotUpdatePlugin.MANIFEST_URL).getHost(), server.url);
    }

    @After
    public void stop() {
        server.close();
    }

    private static String md5(String text) throws Exception {
        // Digest as lowercase hex, zero-padded to 32 digits. Without the padding, a digest with
        // leading zero bits would come out shorter than the MD5 the plugin computes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
    }

    private static String pageOf(String mark) {
        // Adds 80 copies of the paragraph, so the page is over 1 KiB and not refused as too small
        // like the 14-character page in the second test.
        return "<!DOCTYPE html><html><body><h1>" + mark + "</h1>" + "<p>web app</p>".repeat(80) + "</body></html>";
    }

    private void put(String path, String content) throws Exception {
        File file = new File(site, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(UTF_8));
    }

    /** Publishes a manifest for a page and mp/ resources: {path, content, md5 announced} each. */
    private void publish(String version, String page, String pageMd5, boolean force, String resVersion, String[]... files) throws Exception {
        // The page goes to <version>/index.html and each resource to <resVersion>/<path>. Each
        // resource lists its third element as its MD5, which may differ from the content so that a
        // corrupt download can be staged.
        put(version + "/index.html", page);
        StringBuilder list = new StringBuilder();
        for (String[] f : files) {
            put(resVersion + "/" + f[0], f[1]);
            list.append(list.length() > 0 ? "," : "").append("{\"path\":\"" + f[0] + "\",\"md5\":\"" + f[2] + "\"}");
        }
        // The manifest points htmlUrl and resources.baseUrl back at this server and is rewritten
        // on every publish, so a later publish replaces the earlier one.
        put("app/manifest.json", "{\"version\":\"" + version + "\",\"htmlUrl\":\"" + server.url + "/" + version + "/index.html\","
            + "\"md5\":\"" + pageMd5 + "\",\"force\":" + force + ",\"resources\":{\"version\":\"" + resVersion + "\","
            + "\"baseUrl\":\"" + server.url + "/" + resVersion + "\",\"files\":[" + list + "]}}");
    }

    @Test
    public void checkInstallsANewVersionTheRouteServesItSameUnlessForceAndRollbackRestoresTheBundle() throws Exception {
        WebLayer web = new WebLayer();
        // Before any update, "/" is the bundled page and nothing is served under /mp/.
        assertTrue(web.page("/").contains(BUNDLED));
        assertNull(web.page("/mp/game/app.js"));

        String v2 = pageOf("version 2");
        publish("2", v2, md5(v2), false, "r2", new String[] { "game/app.js", "run(2)", md5("run(2)") });
        JSONObject data = web.call("HotUpdate", "check", new JSObject()).getJSONObject("data");
        assertTrue(data.getBoolean("updated"));
        assertEquals("2", data.getString("version"));
        // The answer reports the resource set as "res-updated:" plus its version.
        assertEquals("res-updated:r2", data.getString("resources"));
        assertTrue(web.page("/").contains("version 2"));
        // "/" and "/index.html" both return the installed page, and resources are served under
        // /mp/ plus their listed path.
        assertTrue(web.page("/index.html").contains("version 2"));
        assertEquals("run(2)", web.page("/mp/game/app.js"));
        JSONObject state = web.call("HotUpdate", "state", new JSObject()).getJSONObject("data");
        assertTrue(state.getBoolean("hasLocal"));
        assertEquals("2", state.getString("version"));

        // A second check of the same version installs nothing, and the answer gives the reason
        // "same" and "res-same" for the resources.
        data = web.call("HotUpdate", "check", new JSObject()).getJSONObject("data");
        assertFalse(data.getBoolean("updated"));
        assertEquals("same", data.getString("reason"));
        assertEquals("res-same", data.getString("resources"));
        // The same version with force true is installed again.
        publish("2", v2, md5(v2), true, "r2", new String[] { "game/app.js", "run(2)", md5("run(2)") });
        assertTrue(web.call("HotUpdate", "check", new JSObject()).getJSONObject("data").getBoolean("updated"));

        // Rollback drops both the installed page and the resources, so the bundled page and the
        // 404 under /mp/ come back, and hasLocal is false.
        assertTrue(web.call("HotUpdate", "rollback", new JSObject()).getJSONObject("data").getBoolean("ok"));
        assertTrue(web.page("/").contains(BUNDLED));
        assertNull(web.page("/mp/game/app.js"));
        assertFalse(web.call("HotUpdate", "state", new JSObject()).getJSONObject("data").getBoolean("hasLocal"));
    }

    @Test
    public void aWrongMd5OrASmallPageLeavesTheActivePageAndResourcesNeedAllMd5sRight() throws Exception {
        WebLayer web = new WebLayer();
        String v2 = pageOf("version 2");
        publish("2", v2, md5(v2), false, "r2", new String[] { "app.js", "run(2)", md5("run(2)") });
        web.call("HotUpdate", "check", new JSObject());

        String v3 = pageOf("version 3");
        // Version 3 fails twice: the page MD5 is wrong, and one of its two resources announces a
        // wrong MD5.
        publish("3", v3, md5("other"), false, "r3",
            new String[] { "app.js", "run(3)", md5("run(3)") }, new String[] { "more.js", "more(3)", md5("other") });
        JSONObject data = web.call("HotUpdate", "check", new JSObject()).getJSONObject("data");
        assertFalse(data.getBoolean("updated"));
        assertTrue(data.getString("error").contains("MD5"));
        // A page of only 14 characters is refused, and its size appears in the error as "(14)".
        publish("3", "<html>3</html>", "", false, "r2", new String[] { "app.js", "run(2)", md5("run(2)") });
        assertTrue(web.call("HotUpdate", "check", new JSObject()).getJSONObject("data").getString("error").contains("(14)"));

        // After both failures, version 2 and its resources are still served. more.js was never
        // installed, because its set had a bad MD5.
        assertTrue(web.page("/").contains("version 2"));
        assertEquals("run(2)", web.page("/mp/app.js"));
        assertNull(web.page("/mp/more.js"));
        assertEquals("2", web.call("HotUpdate", "state", new JSObject()).getJSONObject("data").getString("version"));
        // A resource path that climbs out with ".." gets no file.
        assertNull(HotUpdatePlugin.hotResource(web.activity, "../index.html"));
    }

    @Test
    public void applyTestServesTheBundledPageWithTheTestBanner() throws Exception {
        WebLayer web = new WebLayer();
        JSONObject data = web.call("HotUpdate", "applyTest", new JSObject()).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        // applyTest resolves with the size of the page it installed, which is over 1 KiB. The page
        // is the bundled one with the test banner added, and its version starts with "TEST-".
        assertTrue(data.getLong("size") > 1024);
        String page = web.page("/");
        assertTrue(page.contains("热更新测试版") && page.contains(BUNDLED));
        assertTrue(web.call("HotUpdate", "state", new JSObject()).getJSONObject("data").getString("version").startsWith("TEST-"));
    }
}
