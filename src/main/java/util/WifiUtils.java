package util;

import android.content.Context;
import android.net.wifi.WifiManager;

import common.SdkManager;

public class WifiUtils {
    public static final String PREFS = "wifi_password";

    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID may come back quoted, so compare it through isSameSsid.
        return wifiManager.getConnectionInfo().getSSID();
    }

    //不同手机的SSID带或不带引号，比较与保存时去掉引号
    public static String unquote(String ssid) {
        // Removes every quote, not only the surrounding ones.
        return ssid.replace("\"", "");
    }

    public static boolean isSameSsid(String ssid, String other) {
        return unquote(ssid).equals(unquote(other));
    }

    //最近一次连接该WiFi使用的密码
    public static String getWifiPassword(String ssid) {
        // The key is the unquoted SSID as saved by connectWifi. Returns empty when nothing was
        // saved.
        return SdkManager.instance.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(unquote(ssid), "");
    }
}
