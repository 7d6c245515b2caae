package cn.rennovo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.rennovo.stubs.MediaStoreStandIn;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web layer against the app under Robolectric: starts MainActivity as Android does, posts
 * calls to the bridge's MessageHandler as window.androidBridge gets them, keeps what Capacitor sends
 * back to the WebView and the activities the app starts, and answers the permission prompt and the
 * system chooser for the user. Shared by the tests and Launcher.
 */
public class WebLayer {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    /** Keeps every script sent to a WebView; Robolectric's own shadow keeps the last one only. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's WebView host has no service worker controller for Capacitor to set up. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Everything Capacitor sent back to the WebView (answers and events), in order. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** The activities the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** The user's answer at a permission prompt. */
    public boolean grant = true;
    /** The system chooser's result data; null when the user cancels it. */
    public Intent pickAnswer;
    private ShadowActivity.PermissionsRequest answered;
    private int nextCallbackId = 1;
    private int seenScripts = 0;

    public WebLayer() {
        SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(null, 200);
    }

    /**
     * Sends the app's https requests for host to base (http://127.0.0.1:port) instead. The JVM takes
     * one URL handler factory, so the routes live in system properties.
     */
    public static void route(String host, String base) {
        System.setProperty("route." + host, base);
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String to = System.getProperty("route." + url.getHost());
                    if (to == null) throw new IOException("no route to " + url.getHost() + " here");
                    return new URL(to + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier route
        }
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Asks the bridge's local server for https://localhost + path as the WebView does; the body, or null when there is none. */
    public String page(String path) throws IOException {
        Uri url = Uri.parse("https://localhost" + path);
        WebResourceResponse response = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        return response == null || response.getStatusCode() >= 400 ? null : new String(response.getData().readAllBytes(), UTF_8);
    }

    /** Posts one message as the web layer does, under a callbackId of its own, which it returns. */
    public String post(String message) throws Exception {
        JSObject call = new JSObject(message);
        String callbackId = String.valueOf(nextCallbackId++);
        call.put("callbackId", callbackId);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(call.toString());
        return callbackId;
    }

    public String post(String pluginId, String methodName, JSObject options) throws Exception {
        return post(new JSObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
    }

    /** Calls a plugin method and answers with what Capacitor sent back for it, once all has settled. */
    public JSONObject call(String pluginId, String methodName, JSObject options) throws Exception {
        return settle(post(pluginId, methodName, options), 300);
    }

    /**
     * Runs the main looper, answering prompts, until the answer for callbackId has come and nothing
     * more has come for quietMs (30 s at most); returns that answer, or null.
     */
    public JSONObject settle(String callbackId, long quietMs) {
        JSONObject answer = null;
        long deadline = System.currentTimeMillis() + 30000;
        long lastNews = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            int before = messages.size() + started.size();
            answerPrompts();
            collect();
            if (answer == null) answer = last(callbackId);
            long now = System.currentTimeMillis();
            if (messages.size() + started.size() > before) {
                lastNews = now;
            } else if ((answer != null || callbackId == null) && now - lastNews >= quietMs) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return answer;
    }

    /** The last message that came for a callbackId (a later answer, or the latest event), or null. */
    public JSONObject last(String callbackId) {
        JSONObject found = null;
        for (JSONObject m : messages) if (m.optString("callbackId").equals(callbackId)) found = m;
        return found;
    }

    /** Adds an image file to the gallery as the phone's MediaStore lists it; its content URI. */
    public Uri addToGallery(File image, String relativePath, long datetaken, long dateAdded) {
        ContentValues row = new ContentValues();
        row.put("_display_name", image.getName());
        row.put("_data", image.getAbsolutePath());
        row.put("relative_path", relativePath);
        row.put("datetaken", datetaken);
        row.put("date_added", dateAdded);
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private void collect() {
        while (seenScripts < SCRIPTS.size()) {
            String script = SCRIPTS.get(seenScripts++);
            if (script.startsWith(FROM_NATIVE)) {
                try {
                    messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                } catch (Exception e) {
                    throw new IllegalStateException(script, e);
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) started.add(intent);
    }

    private void answerPrompts() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult chooser = shadow.peekNextStartedActivityForResult();
        if (chooser != null && Intent.ACTION_PICK.equals(chooser.intent.getAction())) {
            shadow.getNextStartedActivityForResult();
            shadow.receiveResult(chooser.intent, pickAnswer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, pickAnswer);
        }
    }
}
