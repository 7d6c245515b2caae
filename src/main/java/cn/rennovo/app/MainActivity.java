/*
 * Hosts the web app in Capacitor's bridge activity, registers the native plugins and installs a
 * route processor. The processor serves HotUpdatePlugin's copies of the main page and mp/ files
 * when they exist and falls back to bundled assets otherwise. The back key is handed to the page's
 * window.__androidBack, and a timer exits if the page does not answer. Pause, stop and resume are
 * forwarded to window.__appHide and window.__appShow.
 */
package cn.rennovo.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ProcessedRoute;
import com.getcapacitor.RouteProcessor;

import java.io.File;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration and the route processor come before super.onCreate, because the bridge is
        // built from bridgeBuilder during that call.
        registerPlugin(AlbumScannerPlugin.class);
        registerPlugin(FileSaverPlugin.class);
        registerPlugin(PayPlugin.class);
        registerPlugin(UpdatePlugin.class);
        registerPlugin(DeviceIdPlugin.class);
        registerPlugin(HotUpdatePlugin.class);

        // ===== 热更新：Bridge 路由拦截 =====
        // 当加载本地 HTML / mp 资源时，如存在 files/hot/ 下的热更版本则改走热更目录。
        // 默认行为走本地 assets；有了热更就用新文件。
        bridgeBuilder.setRouteProcessor(new RouteProcessor() {
            @Override
            public ProcessedRoute process(String baseUrl, String path) {
                ProcessedRoute route = new ProcessedRoute();
                try {
                    // 匹配主页面
                    if (path == null || path.equals("") || path.equals("/") || path.equals("/index.html")) {
                        File hot = HotUpdatePlugin.activeFile(getApplicationContext());
                        if (hot.exists() && hot.length() > 1024) {
                            route.setPath(hot.getAbsolutePath());
                            route.setAsset(false);
                            return route;
                        }
                    }
                    // 匹配热更资源：/mp/xxx
                    if (path != null && path.startsWith("/mp/")) {
                        // substring(4) drops the "/mp/" prefix; for example "/mp/diamond/index.js"
                        // looks up "diamond/index.js" under files/hot/mp.
                        File hotRes = HotUpdatePlugin.hotResource(getApplicationContext(), path.substring(4));
                        if (hotRes != null) {
                            route.setPath(hotRes.getAbsolutePath());
                            route.setAsset(false);
                            return route;
                        }
                    }
                } catch (Throwable ignored) {}
                // 默认：走 assets
                route.setPath((baseUrl == null ? "" : baseUrl) + (path == null ? "" : path));
                route.setAsset(true);
                route.setIgnoreAssetPath(false);
                return route;
            }
        });

        super.onCreate(savedInstanceState);
    }

    // ===== 系统返回键路由到 JS =====
    // onBackPressed 里用 evaluateJavascript 问 JS（window.__androidBack）：
    //   - JS 回了含 "stay" 的结果 → 不退出，留在前台
    //   - 其他结果 → 退出
    //   - JS 在 BACK_TIMEOUT 内未回调 → 兜底退出
    // 350ms 内的重复按键直接忽略。
    private long lastBackAt = 0;                 // 上次处理返回键的时间戳
    private static final long BACK_TIMEOUT = 450; // 等待 JS 回调的超时（ms）
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onBackPressed() {
        // Without a WebView there is no page to ask, so the default back behaviour runs at once.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { doExit(); return; }
        final long now = System.currentTimeMillis();
        // Example: presses at 0, 200 and 400 ms drop the one at 200 and handle the one at 400,
        // since the window is measured from the last handled press.
        if (now - lastBackAt < 350) return;     // 350ms 内的重复按键忽略，不刷新计时
        lastBackAt = now;
        // A one-element array lets both lambdas share a mutable flag. The timer and the
        // evaluateJavascript callback both run on the main thread, so neither can interleave with
        // the other.
        final boolean[] resolved = { false };   // 本次按键是否已定论（只处理一次）
        final Runnable fallback = new Runnable() { public void run() {
            if (!resolved[0]) { resolved[0] = true; doExit(); }   // JS 不回调(忙/失效)兜底
        }};
        uiHandler.postDelayed(fallback, BACK_TIMEOUT);
        try {
            // The script returns the page handler's result, or 'exit' when the handler is absent,
            // returns a falsy value or throws. The callback receives it JSON-encoded, such as
            // "\"stay\"", which is why contains() is used.
            wv.evaluateJavascript("(function(){try{return (window.__androidBack&&window.__androidBack())||'exit';}catch(e){return 'exit';}})()",
                value -> {
                    if (resolved[0]) return;        // 已被超时兜底接管
                    resolved[0] = true;
                    uiHandler.removeCallbacks(fallback);
                    boolean jsHandled = value != null && value.contains("stay");
                    if (!jsHandled) doExit();       // JS 无可返 → 退出
                    // JS 回了 stay → 留在前台。
                });
        } catch (Exception e) { uiHandler.removeCallbacks(fallback); doExit(); }
    }

    private void doExit() {
        // super.onBackPressed gives the default back behaviour; if it throws, finish() closes the
        // activity instead.
        try { super.onBackPressed(); } catch (Exception e) { finish(); }
    }

    // ===== 生命周期：把前后台变化转给 JS =====
    private void callWeb(String js) {
        // Each event is a script sent without a result callback, and the && guard makes it do
        // nothing when the page has not defined the handler.
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv != null) wv.evaluateJavascript(js, null);
        } catch (Exception e) {}
    }
    /**
     * Both onPause and onStop send the hide event, so the page may receive __appHide twice for one
     * trip to the background.
     */
    @Override
    public void onPause() { super.onPause(); callWeb("window.__appHide&&window.__appHide()"); }
    @Override
    public void onStop() { super.onStop(); callWeb("window.__appHide&&window.__appHide()"); }
    @Override
    public void onResume() { super.onResume(); callWeb("window.__appShow&&window.__appShow()"); }
}
