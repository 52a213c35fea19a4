package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

public class NetworkUtils {
    /**
     * Only one network request is held at a time. connectWifi releases the previous one before
     * registering a new one.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;

    public static void connectWifi(WifiManager wifiManager, String ssid, Context context, int connectState, String pwd) {
        // The password is stored under the unquoted SSID before connecting, so getWifiPassword
        // finds it. A null password is stored as empty.
        context.getApplicationContext().getSharedPreferences(WifiUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putString(WifiUtils.unquote(ssid), pwd == null ? "" : pwd).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and above, the network is requested and the whole process is bound to
            // it once available, so sockets use this WiFi. An empty password makes an open-network
            // request.
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(WifiUtils.unquote(ssid));
            if (!TextUtils.isEmpty(pwd)) {
                specifier.setWpa2Passphrase(pwd);
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier.build())
                    .build();
            final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            disconnectWifi(context);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    cm.bindProcessToNetwork(network);
                }
            };
            cm.requestNetwork(request, networkCallback);
        } else {
            // Older versions need the SSID and key wrapped in quotes. An empty password means an
            // open network.
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + WifiUtils.unquote(ssid) + "\"";
            if (TextUtils.isEmpty(pwd)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + pwd + "\"";
            }
            int networkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(networkId, true);
        }
    }

    //释放WiFi请求
    public static void disconnectWifi(Context context) {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // Unregistering a callback that is not registered throws; the exception is logged
                // and ignored.
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkCallback = null;
        }
        unbind(context);
    }

    public static void unbind(Context context) {
        // bindProcessToNetwork exists from Android 6 on. Passing null removes the binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.bindProcessToNetwork(null);
        }
    }
}
