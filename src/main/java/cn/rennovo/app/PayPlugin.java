/*
 * Exposes a PayBrowser plugin whose open method starts PayWebActivity with the given URL. It
 * resolves as soon as the activity is started, not when it closes.
 */
package cn.rennovo.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PayBrowser")
public class PayPlugin extends Plugin {

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    // A missing or whitespace-only url is rejected; otherwise it is trimmed before being passed as
    // the url extra.
    if (url == null || url.trim().isEmpty()) {
      call.reject("url required");
      return;
    }
    try {
      Intent intent = new Intent(getActivity(), PayWebActivity.class);
      intent.putExtra("url", url.trim());
      getActivity().startActivity(intent);

      JSObject ret = new JSObject();
      ret.put("opened", true);
      call.resolve(ret);
    } catch (Exception e) {
      call.reject(String.valueOf(e.getMessage()));
    }
  }
}
