/*
 * Returns the device's Android ID to the web layer as an object with one id field, using an empty
 * string when the lookup throws or yields null.
 */
package cn.rennovo.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * DeviceIdPlugin — 返回 Android ID（设备标识）
 *
 * 拿不到时返回空字符串。
 */
@CapacitorPlugin(name = "DeviceId")
public class DeviceIdPlugin extends Plugin {

  @PluginMethod
  public void get(PluginCall call) {
    String id = "";
    try {
      id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      // ignore
    }
    JSObject ret = new JSObject();
    // The null check covers a lookup that returns null without throwing, so JavaScript always
    // receives a string.
    ret.put("id", id != null ? id : "");
    call.resolve(ret);
  }
}
