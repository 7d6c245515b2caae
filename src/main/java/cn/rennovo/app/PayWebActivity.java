/*
 * Hosts a payment page in one WebView and decides on each navigation whether the page keeps it or
 * the system gets it. It also overrides the back key so that page history is used up first.
 */
package cn.rennovo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * PayWebActivity — 支付页容器，由 PayPlugin 以 extra "url" 打开。
 *
 * http(s) 链接留在页内；其他 scheme（支付 App 的链接）交给系统打开；
 * 返回键先回退网页历史，没有历史时关闭页面。
 */
public class PayWebActivity extends Activity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the link itself. Returning true below marks the
        // link as handled, so a non-web link never loads in the page, even when no app accepts it.
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
          // 没有能打开该链接的 App
        }
        return true;
      }
    });
    setContentView(webView);
    webView.loadUrl(getIntent().getStringExtra("url"));
  }

  @Override
  public void onBackPressed() {
    // Each back press pops one page from the WebView history; only when none is left does the
    // activity finish.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }
}
