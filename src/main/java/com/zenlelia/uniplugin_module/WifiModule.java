package com.zenlelia.uniplugin_module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zenlelia.uniplugin_module.mybean.ConnectTcpJsonBean;
import com.zenlelia.uniplugin_module.service.WifiCollectorService;
import com.zenlelia.uniplugin_module.service.WifiTcpService;

import event.BusEvent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.NetworkUtils;
import util.Logger;
import util.NotificationHelper;
import util.ToastHelper;
import util.WifiUtils;

public class WifiModule extends UniModule {
    public boolean disconnected = true;
    public String ssid;
    public String password;
    public String snNumber;
    public int port;
    public int connectState;
    public WifiManager wifiManager;
    public UniJSCallback jsCallback;
    public JSONObject callbackData;
    public int deviceType;
    public String title;
    public LogHandler logHandler;

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {//wifi连接上与否
                    postLog(WifiModule.this, "------》连接已断开" + connectState);
                    // A drop is reported as 402 "16" only once startServices has set connectState
                    // to 4. Drops during the connection attempt stay silent.
                    if (connectState == 4) {
                        reportConnectStatus(WifiModule.this, 402, "16");
                    }
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    String ssid = WifiUtils.getCurrentSsid(mUniSDKInstance.getContext());
                    postLog(WifiModule.this, "------》已连接到网络:" + ssid);

                    //只有连接到目标设备的WiFi后，才启动服务
                    if (TextUtils.isEmpty(WifiModule.this.ssid)
                            || !WifiUtils.isSameSsid(WifiModule.this.ssid, ssid)) {//允许不同手机的ssid带不带引号
                        // Connecting to a different network counts as a failure only while an
                        // attempt is in progress. States 0 (just requested) and -2 (user
                        // disconnect) are excluded, and so is API level Q and above.
                        if (connectState != 0
                                && connectState != -2
                                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            postLog(WifiModule.this, "---->连接到其他WiFi，重新连接");
                            reportConnectStatus(WifiModule.this, 402, "16");
                        }
                        return;
                    }

                    try {
                        // 405 is reported before the services start. If starting throws, code 0
                        // carries the exception message instead.
                        reportConnectStatus(WifiModule.this, 405, "");
                        startServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportConnectStatus(WifiModule.this, 0, e.getMessage());
                    }
                } else {
                    NetworkInfo.DetailedState state = info.getDetailedState();
                    if (state == NetworkInfo.DetailedState.CONNECTING) {
                        // -2 is sticky: once the user has disconnected, progress broadcasts must
                        // not revive the state into 1, 2, 3 or -1.
                        if (connectState != -2) {
                            connectState = 1;
                        }
                        postLog(WifiModule.this, "---->Wifi连接中...");
                    } else if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                        if (connectState != -2) {
                            connectState = 2;
                        }
                        postLog(WifiModule.this, "---->正在验证身份信息...");
                    } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        if (connectState != -2) {
                            connectState = 3;
                        }
                        postLog(WifiModule.this, "---->正在获取IP地址...");
                    } else if (state == NetworkInfo.DetailedState.FAILED) {
                        if (connectState != -2) {
                            connectState = -1;
                        }
                        postLog(WifiModule.this, "---->连接失败...");
                        reportConnectStatus(WifiModule.this, 402, "11");
                    }
                }
            }
        }
    };

    /**
     * 切换wifi
     * @param json 连接参数JSON
     */
    @UniJSMethod(uiThread = false)
    public void connectDevice(String json) {
        try {
            Logger.log("connectDevice---->" + json);
            ConnectTcpJsonBean tmpBean = JSON.parseObject(json, ConnectTcpJsonBean.class, Feature.OrderedField);
            // A missing SSID or a port of 0 is rejected with code 0 and msg "12" before any state
            // changes.
            if (tmpBean == null || TextUtils.isEmpty(tmpBean.getSsid()) || tmpBean.getPort() == 0) {
                //信息不全
                sendCallback("connectDevice", 0, "12");
                return;
            }
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);

            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.setPriority(1000);
                //注册监听网络状态变化
                mUniSDKInstance.getContext().registerReceiver(stateReceiver,filter);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Fields are stored before disconnected is cleared, because startServices reads them
            // as soon as it is allowed to run.
            this.ssid = tmpBean.getSsid();
            this.port = tmpBean.getPort();
            this.deviceType = tmpBean.getDeviceType();
            this.title = tmpBean.getmTitle();
            this.snNumber = tmpBean.getSn();
            this.password = tmpBean.getPwd();
            connectState = 0;
            disconnected = false;

            NetworkInfo mWifi = ((ConnectivityManager) mUniSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The device is already on the target network, so services start without waiting for a
            // state-change broadcast.
            if (mWifi.isConnected()) {
                String currentSsid = WifiUtils.getCurrentSsid(mUniSDKInstance.getContext());
                if (WifiUtils.isSameSsid(this.ssid, currentSsid)) {//允许不同手机的ssid带不带引号
                    //已连接到目标WiFi，直接启动服务
                    startServices();
                    return;
                }
            }

            //连接目标WiFi
            NetworkUtils.connectWifi(wifiManager, this.ssid, mUniSDKInstance.getContext(), connectState, tmpBean.getPwd());
        } catch (Exception e) {
            e.printStackTrace();
            sendCallback("connectDevice", 0, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public String getWiFiPWD(String ssid) {
        return WifiUtils.getWifiPassword(ssid);
    }

    @UniJSMethod(uiThread = false)
    public boolean getWifiEnable() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager.isWifiEnabled();
    }


    @UniJSMethod(uiThread = false)
    public void initWifiModule(UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
        if (callbackData == null)
            callbackData = new JSONObject();
        if (logHandler == null) {
            logHandler = new LogHandler(this);
        }
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.setPriority(1000);

        //注册监听网络状态变化
        mUniSDKInstance.getContext().registerReceiver(stateReceiver,filter);

        if (wifiManager == null) {
            wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        sendCallback("initWifiModule", 1, null);
    }

    @UniJSMethod(uiThread = false)
    public void disconnect() {
        // Repeated calls are no-ops until connectDevice clears the flag again.
        if (disconnected)
            return;
        disconnected = true;
        Logger.log("---->disconnect");

        if(EventBus.getDefault().isRegistered(this)) {
            // Subscribers on the bus learn of the disconnect. onMessageEvent turns isConnect false
            // into a connectDevice callback with code -1 and msg "11".
            EventBus.getDefault().post(new BusEvent<>("isConnect", false));
            EventBus.getDefault().unregister(this);
        }

        //置为未连接
        connectState = -2;
        mUniSDKInstance.getContext().stopService(new Intent(mUniSDKInstance.getContext(), WifiTcpService.class));
        mUniSDKInstance.getContext().stopService(new Intent(mUniSDKInstance.getContext(), WifiCollectorService.class));
        Logger.log("---->主动关闭服务");

        // Read before disconnectWifi so the network id and SSID still describe the network being
        // left.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String currentSsid = WifiUtils.getCurrentSsid(mUniSDKInstance.getContext());

        NetworkUtils.disconnectWifi(mUniSDKInstance.getContext());

        // Only a network matching the target SSID is removed. Any other current network is left
        // saved.
        if (!TextUtils.isEmpty(this.ssid) && WifiUtils.isSameSsid(this.ssid, currentSsid)) {
            wifiManager.removeNetwork(wifiInfo.getNetworkId());
        }
        // An empty ssid sends later CONNECTED broadcasts into the early-return branch of the
        // receiver.
        this.ssid = "";
        this.snNumber = "";
        this.password = "";

        try {
            mUniSDKInstance.getContext().unregisterReceiver(stateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        disconnect();
        //未连接过时disconnect直接返回，仍需释放initWifiModule的注册
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        try {
            mUniSDKInstance.getContext().unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 280 is the request code used by openWifi for the WiFi panel. The result is read from the
        // current WiFi state, not from resultCode.
        if( requestCode == 280) {
            if (wifiManager == null) {
                wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            if(wifiManager.isWifiEnabled()) {
                sendCallback("openWifi",1, "");
            } else {
                sendCallback("openWifi",0, "");
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void requestNotifiPermission() {
        NotificationHelper.requestPermission((Activity) mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public void setCallback(UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
        sendCallback("setCallback",1, "");
    }

    @UniJSMethod(uiThread = false)
    public void send16RtuFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("add16RtuFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void send03RtuFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("add03RtuFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void sendTcpFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("addTcpFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void sendTcpJsonFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("addTcpJsonFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void sendFc16MutiFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("add16MutiFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void sendFc03MutiFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("add03MutiFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void sendCommunicationQualityFrame(String frame) {
        EventBus.getDefault().post(new BusEvent<>("addCommunicationQualityFrame", frame));
    }

    @UniJSMethod(uiThread = false)
    public void openWifi() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if(!wifiManager.isWifiEnabled()) {
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(panelIntent,280);
        } else {
            sendCallback("openWifi",1, "");
        }
    }

    @UniJSMethod(uiThread = false)
    public void ToastUtils(String msg) {
        ToastHelper.show(mUniSDKInstance.getContext(), msg);
    }

    /**
     * The module is held weakly so queued log messages do not keep it alive.
     */
    public static final class LogHandler extends Handler {
        WeakReference<WifiModule> module;

        public LogHandler(WifiModule module) {
            this.module = new WeakReference<>(module);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 111)
                Logger.log(msg.obj.toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // "callBack" events are forwarded to JS as they are, without going through callbackData.
        if ("callBack".equals(event.getTag())) {
            Logger.log("<----" + ((JSONObject) event.getData()).toJSONString());
            if (jsCallback != null)
                jsCallback.invokeAndKeepAlive(((JSONObject) event.getData()));
        } else if ("isConnect".equals(event.getTag())) {
            boolean isConnect = (Boolean) event.getData();
            if (!isConnect) {
                // A fresh object is used here rather than callbackData, since the event is
                // delivered later on the main thread.
                JSONObject callback = new JSONObject();
                callback.put("tag", "connectDevice");
                callback.put("code", -1);
                callback.put("msg", "11");
                EventBus.getDefault().post(new BusEvent<>("callBack", callback));
            }
        }
    }

    public final void startServices() {
        // disconnected starts true and is cleared only by connectDevice. A CONNECTED broadcast
        // before connectDevice or after disconnect therefore starts nothing.
        if (disconnected) return;
        // State 4 is what enables the 402 "16" report when the network later drops.
        connectState = 4;
            Intent intent = new Intent(mUniSDKInstance.getContext(), WifiTcpService.class);
            // deviceType 1 swaps the target class. The same extras go to either service.
            if (deviceType == 1) {
                //采集器使用单独的服务
                intent.setClass(mUniSDKInstance.getContext(), WifiCollectorService.class);
            }
            intent.putExtra("ssid", ssid);
            intent.putExtra("port", port);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("title", title);
            intent.putExtra("snNumber", snNumber);
            intent.putExtra("password", password);
        // From API 26 on, a background start must go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mUniSDKInstance.getContext().startForegroundService(intent);
        } else {
            mUniSDKInstance.getContext().startService(intent);
        }
    }

    /**
     * One JSONObject is reused and cleared on every call. Nothing is sent until initWifiModule has
     * created callbackData and set jsCallback.
     */
    public final void sendCallback(String tag, int code, String msg) {
        if (callbackData != null && jsCallback != null) {
            callbackData.clear();
            callbackData.put("tag", tag);
            callbackData.put("code", code);
            callbackData.put("msg", msg);
            // invokeAndKeepAlive lets the same JS callback receive every later status.
            jsCallback.invokeAndKeepAlive(callbackData);
            Logger.log("<----" + callbackData.toJSONString());
        }
    }
    /**
     * This is a no-op until initWifiModule has created logHandler. Messages use what 111, the only
     * value LogHandler logs.
     */
    public static void postLog(WifiModule target, String log) {
        if (target.logHandler != null) {
            target.logHandler.obtainMessage(111, log).sendToTarget();
        }
    }
    /**
     * 发送WiFi连接状态
     * @param target 模块实例
     * @param code 状态码
     * @param msg 附加信息
     */
    public static void reportConnectStatus(WifiModule target, int code, String msg) {
        // All connection states go out under the "connectDevice" tag. code is the status, msg an
        // optional detail code.
        target.sendCallback("connectDevice", code, msg);
    }

}
