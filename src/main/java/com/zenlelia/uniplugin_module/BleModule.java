/*
 * Bridges a uni-app page to a BLE device. It walks the user through permissions and switching on
 * Bluetooth and location, then initialises the Ble library, scans for the device named in
 * connectDevice, connects, and starts BluetoothService in the foreground. Replies reach JavaScript
 * through the one stored UniJSCallback as {tag, code, msg} objects. Traffic with the service goes
 * over EventBus: this module posts "addFrame" frame lists and "isConnect" flags, and it receives
 * "callBack" and "returnPairing" events. The read and write methods load parameter definitions
 * from a JSON asset chosen by the function tag, split them into ReadRequest or AckFrame frames by
 * address range, and post the list. initBleModule must succeed before connectDevice, and
 * connectState must reach 2 before any send method does more than report code 16.
 */
package com.zenlelia.uniplugin_module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.zenlelia.uniplugin_module.mybean.ConnectBleJsonBean;
import com.zenlelia.uniplugin_module.mybean.ParamBean;
import com.zenlelia.uniplugin_module.mybean.SendFc16JsonBean;
import com.zenlelia.uniplugin_module.mybean.WriteBean;
import com.zenlelia.uniplugin_module.service.BluetoothService;

import event.BusEvent;

import protocol.AckFrame;
import protocol.ReadRequest;
import protocol.SocketRequest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.ManagerListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.Logger;
import util.NotificationHelper;
import util.ToastHelper;

public class BleModule extends UniModule {
    /**
     * Every reply goes to this one JavaScript callback. initBleModule and setCallback replace it,
     * and sendCallback drops messages while it is null.
     */
    public UniJSCallback callback;
    /**
     * Set in onServicesDiscovered and onReady. disconnect uses it to close the link and to post
     * isConnect false.
     */
    public BleDevice bleDevice;
    /**
     * Null until initBle finds the library ready. Until then connectDevice reports code 14.
     */
    public Ble<BleDevice> ble;
    /**
     * Compared against result.c() of each scan result. The empty default never matches, because
     * results with an empty c() are skipped before the comparison.
     */
    public String deviceName = "";
    /**
     * Taken from the connect request and passed unchanged to BluetoothService as intent extras.
     */
    public String sn, title;
    /**
     * initBleModule replaces this with an API-level specific set before any check, so this initial
     * value is never the one requested.
     */
    public String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * One object is reused for every reply: sendCallback clears and refills it before each invoke.
     */
    public JSONObject resultJson;
    /**
     * Guards ModleAppProxy.initBle, so that repeated initBle calls made while the library is not
     * ready start its initialisation only once.
     */
    public boolean bleInitStarted;
    /**
     * Only the value 2 lets the send methods build frames. The scan and connect callbacks move it
     * to 1 and 2, and back to 0 when g() reports true.
     */
    public int connectState = 0;//0未连接,1正在连接,2已连接
    /**
     * Starts as true, so the scan and connect callbacks do nothing until connectDevice clears it.
     * disconnect sets it again before tearing down.
     */
    public boolean userDisconnected = true;//用户主动断开，阻止异步回调继续启动蓝牙服务

    @UniJSMethod(uiThread = false)
    public void ToastUtils(String msg) {
        ToastHelper.show(mUniSDKInstance.getContext(), msg);
    }

    @UniJSMethod(uiThread = false)
    public void connectDevice(String json) {//开始连接设备
        Logger.log("connectDevice---->" + json);
        // Feature.OrderedField keeps the JSON field order. A null parse result is reported as code
        // 12.
        ConnectBleJsonBean connectBleJsonBean = JSON.parseObject(json, ConnectBleJsonBean.class, Feature.OrderedField);
        if (connectBleJsonBean == null) {
            sendCallback("connectDevice", "0", "12");
            return;
        }

        // Code 14 means initBle has not yet stored a Ble instance.
        if (ble == null) {
            sendCallback("connectDevice", "0", "14");
            return;
        }

        try {
            title = connectBleJsonBean.getmTitle();
            sn = connectBleJsonBean.getSn();
            deviceName = connectBleJsonBean.getmName();
            // Cleared before the scan starts, so that onLeScan and onReady, which both check it,
            // go on to connect and start the service.
            userDisconnected = false;
            // The scan lasts 10,000 ms. If no result matched, connectState is still 0 when
            // scanCallback.onStop runs, and failure code 15 is sent.
            ble.startScan(scanCallback, 10000);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the scan call is reported with its message in the msg field.
            sendCallback("connectDevice", "0", e.getMessage());
        }
    }

    /**
     * 用户主动断开时，阻止蓝牙服务异步回调继续启动
     */
    @UniJSMethod(uiThread = false)
    public void disconnect() {//断开连接
        // Set first, so that scan or connect callbacks still arriving return early instead of
        // connecting or starting the service.
        userDisconnected = true;
        if (bleDevice != null) {
            if (bleDevice.f()) {
                ble.disconnect(bleDevice);
            }
            // isConnect false is posted whenever a device was stored, whether or not the branch
            // above ran.
            EventBus.getDefault().post(new BusEvent<>("isConnect", false));
        }
        if (ble != null) {
            // Stops a scan still running from connectDevice, so its results cannot lead to a new
            // connection.
            if (ble.isScanning()) {
                ble.stopScan();
            }
            ble.f();
            ble.a();
        }
        // Stops the service whether or not it was started. A failed pairing and onActivityDestroy
        // also end up here.
        mUniSDKInstance.getContext().stopService(new Intent(mUniSDKInstance.getContext(), BluetoothService.class));
        Logger.log("---->主动关闭服务");
    }

    @UniJSMethod(uiThread = false)
    public boolean getBleEnable() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A null adapter, as on hardware without Bluetooth, counts the same as Bluetooth switched
        // off.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }

    }

    @UniJSMethod(uiThread = false)
    public void initBleModule(UniJSCallback initCallback) {
        // The callback is stored first, so every later step can reply through it, including the
        // steps finished in onActivityResult and onRequestPermissionsResult.
        callback = initCallback;
        if (resultJson == null) {
            resultJson = new JSONObject();
        }
        // The Handler is bound to the thread running this call. onReady later posts the pairing
        // timeout to it.
        if (handler == null) {
            handler = new Handler();
        }

        // Android 12 (S) and later use the runtime Bluetooth permissions and need no location.
        // Older versions need location permission to scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{"android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT","android.permission.BLUETOOTH_ADVERTISE"};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        boolean isAllPermissionGrant = true;
        // The loop stops at the first permission that is not granted. One missing permission is
        // enough to request the whole set.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                isAllPermissionGrant = false;
                break;
            }
        }
        if (!isAllPermissionGrant) {//权限未满足
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // Request code 355 delivers the answer to onRequestPermissionsResult, which resumes
            // the same chain.
            ActivityCompat.requestPermissions(activity, permissions, 355);
        } else {
            BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {//未打开蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Activity activity = (Activity) mUniSDKInstance.getContext();
                // Request code 250 resumes in onActivityResult once the user answers the enable
                // dialog.
                activity.startActivityForResult(enableBtIntent, 250);
            } else {
                LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // Location must be switched on only below Android 12. Code 251 resumes in
                // onActivityResult after the settings screen closes.
                if (!isGpsProviderEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {//Android 12 以上无需定位
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    activity.startActivityForResult(locationIntent, 251);
                } else {//正常的启动流程
                    // Permissions, Bluetooth and (where needed) location are all in place, so the
                    // library is set up directly.
                    initBle();
                }
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Teardown runs in order: disconnect stops the scan, the link and the service. Then
        // pending handler work is dropped, and the module stops receiving EventBus events.
        disconnect();
        if (handler != null) {
            // Passing null removes every pending callback and message, including a delayed
            // PairingRunnable.
            handler.removeCallbacksAndMessages(null);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Created by initBleModule. onReady posts the 30 s pairing check to it; a true returnPairing
     * event or onActivityDestroy clears it.
     */
    public Handler handler;

    public void startBluetoothService(BleDevice device) {
        // The service receives the connected device plus the sn and title from the last
        // connectDevice request.
        Intent intent = new Intent(mUniSDKInstance.getContext(), BluetoothService.class);
        intent.putExtra("device", device);
        intent.putExtra("title", title);
        intent.putExtra("sn", sn);
        // From Android 8 (O), a service started in the background must be started as a foreground
        // service, and the service itself must then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mUniSDKInstance.getContext().startForegroundService(intent);
        } else {
            mUniSDKInstance.getContext().startService(intent);
        }
    }

    public void sendConnectFailure(String errorMsg) {
        // Failures from the scan and connect callbacks use the connectDevice tag, so JavaScript
        // sees them as replies to that call.
        sendCallback("connectDevice", "0", errorMsg);
    }

    public final void sendCallback(String tag, String code, String msg) {
        // Replies are dropped silently until initBleModule or setCallback has run, because either
        // field may still be null.
        if (resultJson == null || callback == null) {
            return;
        }
        resultJson.clear();
        resultJson.put("tag", tag);
        resultJson.put("code", code);
        resultJson.put("msg", msg);
        // invokeAndKeepAlive keeps the JavaScript callback alive, so the same callback can carry
        // many replies.
        callback.invokeAndKeepAlive(resultJson);
        Logger.log("<----" + resultJson.toJSONString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        //和蓝牙Service之间的事件通讯
        if ("callBack".equals(event.getTag())) {
            // Events arrive on the main thread. A callBack payload is already a complete reply
            // object, so it is forwarded as is, bypassing sendCallback and resultJson.
            Logger.log("<----" + ((JSONObject) event.getData()).toJSONString());
            if (callback != null) {
                callback.invokeAndKeepAlive((JSONObject) event.getData());
            }
        } else if ("returnPairing".equals(event.getTag())) {
            boolean isOnLine = (boolean) event.getData();
            // A true flag reports connectDevice success (code 1) and cancels the PairingRunnable
            // that onReady posted.
            if (isOnLine) {
                sendCallback("connectDevice", "1", "");
                handler.removeCallbacksAndMessages(null);
            } else {
                // A false flag reports code 13, tears the connection down and asks the user to
                // switch Bluetooth off. The answer comes back as request code 252.
                sendCallback("connectDevice", "0", "13");
                disconnect();
                Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISABLE");
                Activity activity = (Activity) mUniSDKInstance.getContext();
                activity.startActivityForResult(enableBtIntent, 252);
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 250 is the answer to the enable-Bluetooth request.
        if (requestCode == 250) {
            if (resultCode == Activity.RESULT_OK) {//打开蓝牙
                LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // As in initBleModule, location is checked only below Android 12 before initBle
                // runs.
                if (!isGpsProviderEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {//Android 12 以上无需定位
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    activity.startActivityForResult(locationIntent, 251);
                } else {//正常的启动流程
                    initBle();
                }
            } else {//拒绝打开蓝牙
                // Code 98 ends the initialisation; nothing here retries it.
                sendCallback("initBleModule", "98", "拒绝打开蓝牙");
            }
        } else if (requestCode == 251) {
            Activity activity;
            // resultCode is not consulted for the settings screen. Instead the GPS provider state
            // is read again to see whether the user switched it on.
            LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGpsProviderEnabled) {
                // Code 99 ends the initialisation while GPS is still off.
                sendCallback("initBleModule", "99", "拒绝打开定位");
                return;
            } else {
                BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                // Bluetooth may have been switched off while the settings screen was open, so it
                // is checked again before initBle.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {//未打开蓝牙
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity = (Activity) mUniSDKInstance.getContext();
                    activity.startActivityForResult(enableBtIntent, 250);
                } else {//正常的启动流程
                    initBle();
                }
            }
        } else if (requestCode == 252) {
            // Code 252 follows the disable request sent after a failed pairing. Once the user
            // agrees, Bluetooth is requested on again, and the 250 path leads back to initBle.
            if (resultCode == Activity.RESULT_OK) {//打开蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Activity activity = (Activity) mUniSDKInstance.getContext();
                activity.startActivityForResult(enableBtIntent, 250);
            }
        }

    }

    public final void initBle() {
        try {
            // The check prevents repeated calls from registering this module with EventBus twice.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // When the library is ready, the shared Ble instance is taken and a ManagerListener
            // bound to this module is passed to r(). Only this branch sends success code 1.
            if (ModleAppProxy.isBleReady()) {
                ble = Ble.getInstance();
                ble.r(new ManagerListener(this));
                sendCallback("initBleModule", "1", "");
            } else if (!bleInitStarted) {
                bleInitStarted = true;
                Logger.log("initBleModule--->开始初始化Ble");
                ModleAppProxy.initBle(mUniSDKInstance.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is reported as code 0 with its message.
            sendCallback("initBleModule", "0", e.getMessage());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 355, sent by initBleModule, is handled here.
        if (requestCode == 355) {
            //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
            boolean isOK = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    isOK = false;
                }
            }
            // With every permission granted, the same chain as in initBleModule runs: Bluetooth
            // first, then location below Android 12, ending in initBle.
            if (isOK) {//获取了定位权限，正常的启动流程
                BluetoothManager mBluetoothManager = (BluetoothManager) mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {//未打开蓝牙
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    Activity activity = (Activity) mUniSDKInstance.getContext();
                    activity.startActivityForResult(enableBtIntent, 250);
                } else {
                    LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
                    boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!isGpsProviderEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        Activity activity = (Activity) mUniSDKInstance.getContext();
                        activity.startActivityForResult(locationIntent, 251);
                    } else {//正常的启动流程
                        initBle();
                    }
                }
            } else {//用户拒绝了权限
                // Code 17 tells JavaScript that a permission was refused.
                sendCallback("initBleModule", "0", "17");
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void requestNotifiPermission() {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        NotificationHelper.requestPermission(activity);
    }

    @UniJSMethod(uiThread = false)
    public void sendFc03Msg(String functionTag) {
        // The state is checked here and again in dispatchFc03Frames. A showToast reply with code
        // 16 means no device is connected.
        if (connectState != 2) {
            sendCallback("showToast", "0", "16");
            return;
        }
        // A null modbusId means setModbusId is never called on the frames.
        sendFc03MsgNew(functionTag, null);
    }

    @UniJSMethod(uiThread = false)
    public void sendFc03MsgNew(String functionTag, String modbusId) {
        // The same as sendFc03Msg, but with an explicit modbusId and no start-address override.
        dispatchFc03Frames(functionTag, modbusId, null);
    }

    /**
     * modbusId: 延用此参数构建frame
     */
    @UniJSMethod(uiThread = false)
    public void sendFc03MsgHasStartAddr(String functionTag, String modbusId, String startAddr) {
        // startAddr is used only when the asset describes a single parameter whose start address
        // is -1.
        dispatchFc03Frames(functionTag, modbusId, startAddr);
    }

    /**
     * Builds ReadRequest frames for every parameter in the tag's asset and posts them in one
     * addFrame event. It sends one frame when the span from the first parameter's start to the end
     * of the last is at most 110. Otherwise it sends ceil(span / 100) frames, each holding an
     * equal share of the parameters.
     */
    public final void dispatchFc03Frames(String functionTag, String modbusId, String startAddr) {
        if (connectState != 2) {
            sendCallback("showToast", "0", "16");
            return;
        }
        Logger.log("---->sendFc03Msg:" + functionTag);
        // The list is parsed fresh from the asset on each call, so the start address set below
        // changes only this call's copy.
        List<ParamBean> entityList = loadRtuParams(mUniSDKInstance.getContext(), functionTag);
        if (entityList == null || entityList.size() == 0) {
            sendCallback(functionTag, "0", "12");
        } else {
            // A single entry with start address -1 takes the caller's address. A non-numeric
            // startAddr makes Integer.valueOf throw NumberFormatException.
            if (entityList.size() == 1 && entityList.get(0).getStartaddr() == -1) {
                if (!TextUtils.isEmpty(startAddr)) {
                    entityList.get(0).setStartaddr(Integer.valueOf(startAddr));
                }
            }
            List<SocketRequest> waitConfirmList = Collections.synchronizedList(new ArrayList<>());
            ParamBean entityFirst = entityList.get(0);
            ParamBean entityLast = entityList.get(entityList.size() - 1);
            // Gaps between parameters count toward the span. Example: starts 0 and 50, with the
            // last parameter 10 long, give 60.
            int count = entityLast.getAddrlen() + entityLast.getStartaddr() - entityFirst.getStartaddr();
            // A single frame uses type 0, the same value the last frame of a split read gets.
            if (count <= 110) {
                SocketRequest frame = new ReadRequest(entityList.get(0).getStartaddr(),
                        count, functionTag, 3000, 0, entityList);
                if (!TextUtils.isEmpty(modbusId)) {
                    // Short.parseShort throws NumberFormatException for text that is not a number
                    // in the range -32768 to 32767.
                    frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                }
                waitConfirmList.add(frame);
            } else {
                // Example: a span of 250 gives ceil(2.5) = 3 frames. With 30 parameters, each
                // frame takes 10.
                int multiCount = (int) Math.ceil(count / 100.0);//n次
                // This is integer division. With fewer parameters than frames it is 0: the earlier
                // slices are empty and skipped below, and the last slice holds every parameter.
                int averageParamCount = entityList.size() / multiCount;//ParamBean数组每次的平均长度
                for (int i = 0; i < multiCount; i++) {
                    List<ParamBean> entityFrameList;
                    int type = 2;//后续帧
                    if (i == multiCount - 1) {//最后一次
                        type = 0;//最后1帧
                        // The last slice also takes the remainder. Example: 31 parameters in 3
                        // frames give slices of 10, 10 and 11.
                        entityFrameList = entityList.subList(i * averageParamCount, entityList.size());
                    } else {
                        entityFrameList = entityList.subList(i * averageParamCount, (i + 1) * averageParamCount);
                        if (i == 0) {
                            type = 1;//第一帧
                        }
                    }
                    if (entityFrameList != null && entityFrameList.size() > 0) {
                        ParamBean frameFirst = entityFrameList.get(0);
                        ParamBean frameLast = entityFrameList.get(entityFrameList.size() - 1);
                        // Each frame's register count is recomputed from its own first and last
                        // parameter.
                        int frameCount = frameLast.getAddrlen() + frameLast.getStartaddr() - frameFirst.getStartaddr();
                        SocketRequest frame = new ReadRequest(frameFirst.getStartaddr(),
                                frameCount, functionTag, 3000, type, entityFrameList);
                        if (!TextUtils.isEmpty(modbusId)) {
                            frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                        }
                        waitConfirmList.add(frame);
                    }
                }
            }
            // The service receives every frame of this request in a single event.
            EventBus.getDefault().post(new BusEvent<>("addFrame", waitConfirmList));
        }
    }

    @UniJSMethod(uiThread = false)
    public void sendFc03MutiFrame(String functionTag, String modbusId) {
        if (connectState != 2) {
            sendCallback("showToast", "0", "16");
            return;
        }
        Logger.log("---->sendFc03Msg:" + functionTag);
        List<ParamBean> entityList = loadRtuParams(mUniSDKInstance.getContext(), functionTag);
        if (entityList == null || entityList.size() == 0) {
            sendCallback(functionTag, "0", "12");
        } else {
            // Unlike dispatchFc03Frames, this splits frames at breaks in the address range using
            // groupFc03Frames, and it has no start-address override.
            EventBus.getDefault().post(new BusEvent<>("addFrame", groupFc03Frames(entityList, functionTag, modbusId)));
        }
    }

    //按连续地址、最多96个寄存器分帧，每帧单独应答
    public static List<SocketRequest> groupFc03Frames(List<ParamBean> entityList, String functionTag, String modbusId) {
        // Every frame gets type 0. An empty list throws at get(0); both callers pass only
        // non-empty lists.
        List<SocketRequest> waitConfirmList = Collections.synchronizedList(new ArrayList<>());
        // A single parameter goes out as one frame of its own length.
        if (entityList.size() == 1) {//只有1个参数直接传入
            SocketRequest frame = new ReadRequest(entityList.get(0).getStartaddr(),
                    entityList.get(0).getAddrlen(), functionTag, 3000, 0, entityList);
            if (!TextUtils.isEmpty(modbusId)) {
                frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
            }
            waitConfirmList.add(frame);
            return waitConfirmList;
        }
        // The open frame starts as the first parameter.
        int socketFrameStartAddr = entityList.get(0).getStartaddr();
        int socketFrameAddrLen = entityList.get(0).getAddrlen();
        int frameStartIndex = 0;
        //遍历求解
        for (int i = 1; i < entityList.size(); i++) {//从第二个参数开始遍历，找到不满足连续和不超长的帧
            ParamBean entityParam = entityList.get(i);
            // Example: (0,2), (2,4), (10,1) give frame (0,6) for the first two. Then 0 + 6 ≠ 10
            // closes that frame, and (10,1) becomes the final frame.
            if (socketFrameStartAddr + socketFrameAddrLen != entityParam.getStartaddr()
                    || entityParam.getAddrlen() + socketFrameAddrLen > 96) {//不连续或超长
                SocketRequest frame = new ReadRequest(socketFrameStartAddr,
                        socketFrameAddrLen, functionTag, 3000, 0, entityList.subList(frameStartIndex, i));
                if (!TextUtils.isEmpty(modbusId)) {
                    frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                }
                waitConfirmList.add(frame);
                // The parameter that broke the run opens the next frame with its own address and
                // length.
                frameStartIndex = i;
                socketFrameStartAddr = entityParam.getStartaddr();
                socketFrameAddrLen = entityParam.getAddrlen();
            } else {//正常叠加地址长度
                socketFrameAddrLen = socketFrameAddrLen + entityParam.getAddrlen();
            }
        }
        //补充最后一帧
        SocketRequest frame = new ReadRequest(socketFrameStartAddr,
                socketFrameAddrLen, functionTag, 3000, 0, entityList.subList(frameStartIndex, entityList.size()));
        if (!TextUtils.isEmpty(modbusId)) {
            frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
        }
        // The open frame is always appended after the loop, so a non-empty list yields at least
        // one frame.
        waitConfirmList.add(frame);
        return waitConfirmList;
    }

    @UniJSMethod(uiThread = false)
    public void sendFc16MutiFrame(String json) {
        if (connectState != 2) {
            sendCallback("showToast", "0", "16");
            return;
        }
        Logger.log("---->sendFc16Msg:" + json);
        // A parse failure is reported under the tag sendFc16Msg, because no functionTag is known
        // yet.
        SendFc16JsonBean sendFc16JsonBean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        if (sendFc16JsonBean == null) {
            sendCallback("sendFc16Msg", "0", "12");
        } else {
            String functionTag = sendFc16JsonBean.getFunctionTag();
            List<WriteBean> writeBeans = sendFc16JsonBean.getList();
            String modbusId = sendFc16JsonBean.getModbus_id();
            // A missing tag or an empty write list is reported as code 12 under the given tag,
            // which may itself be empty.
            if (TextUtils.isEmpty(functionTag) || writeBeans == null || writeBeans.size() == 0) {
                sendCallback(functionTag, "0", "12");
                return;
            }
            List<ParamBean> paramList = loadRtuParams(mUniSDKInstance.getContext(), functionTag);
            if (paramList == null || paramList.size() == 0) {
                sendCallback(functionTag, "0", "12");
            } else {
                // The whole write is grouped by groupFc16Frames and posted as one addFrame event.
                EventBus.getDefault().post(new BusEvent<>("addFrame", groupFc16Frames(paramList, writeBeans, functionTag, modbusId)));
            }
        }
    }

    //按连续地址、最多96个寄存器把写入的参数分帧
    public static List<SocketRequest> groupFc16Frames(List<ParamBean> paramList, List<WriteBean> writeBeans, String functionTag, String modbusId) {
        // A single asset parameter with start address -1 takes the address of the single write
        // bean. The list was just parsed, so only this copy changes.
        if (paramList.size() == 1 && paramList.get(0).getStartaddr() == -1 && writeBeans.size() == 1) {
            paramList.get(0).setStartaddr(writeBeans.get(0).getStartaddr());
        }


        List<SocketRequest> eachParamFrameList = Collections.synchronizedList(new ArrayList<>());//分解开的单个参数帧队列


        ArrayList<ParamBean> paramSortedList = new ArrayList<>();//按地址填入值的参数对象
        // Each parameter takes the value of the first write bean with the same start address.
        // Parameters with no match are dropped, and the kept ones stay in asset order.
        for (int i = 0; i < paramList.size(); i++) {
            for (int j = 0; j < writeBeans.size(); j++) {
                if (paramList.get(i).getStartaddr() == writeBeans.get(j).getStartaddr()) {//协议地址与数据地址相等
                    //配置对应参数值 和新增Bean
                    paramList.get(i).setWriteData(writeBeans.get(j).getValue());
                    paramSortedList.add(paramList.get(i));
                    break;
                }
            }
        }

        //参数组合成帧
        int socketFrameStartAddr = paramSortedList.get(0).getStartaddr();//起始地址
        // The frame starts at the first kept parameter with length 0, so that parameter always
        // joins the open frame. At least one parameter must have matched, or get(0) throws.
        int socketFrameAddrLen = 0;//长度
        // One 96-slot buffer is reused for every frame. Values are copied into a right-sized array
        // whenever a frame closes, so later frames can overwrite the buffer.
        short[] frameByteArray = new short[96];//按地址填入值,最大范围
        //遍历求解
        for (int i = 0; i < paramSortedList.size(); i++) {//找到不满足连续和不超长的帧
            ParamBean entityParam = paramSortedList.get(i);
            // Example: (100,2), (102,1), (200,3) give an AckFrame at 100 with 3 values. Then 100 +
            // 3 ≠ 200 closes it, and the final frame holds 3 values at 200.
            if (socketFrameStartAddr + socketFrameAddrLen != entityParam.getStartaddr()
                    || entityParam.getAddrlen() + socketFrameAddrLen > 96) {//不连续或超长
                //把数据复制到有效长度数组
                short[] validFrameByteArray = new short[socketFrameAddrLen];
                System.arraycopy(frameByteArray, 0, validFrameByteArray, 0, socketFrameAddrLen);

                SocketRequest frame = new AckFrame(socketFrameStartAddr,
                        validFrameByteArray, functionTag, 0);
                if (!TextUtils.isEmpty(modbusId)) {
                    frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                }
                eachParamFrameList.add(frame);
                socketFrameStartAddr = entityParam.getStartaddr();
                // The length resets to 0, so the copy below writes the new frame's first values at
                // buffer index 0.
                socketFrameAddrLen = 0;
            }//正常叠加地址长度
            // Copies addrlen values from the parameter's write data into the buffer, after the
            // values already in the frame. The write data must hold at least that many values.
            System.arraycopy(entityParam.getWriteData(), 0, frameByteArray, socketFrameAddrLen, entityParam.getAddrlen());
            socketFrameAddrLen = socketFrameAddrLen + entityParam.getAddrlen();
        }

        //把数据复制到有效长度数组
        short[] validFrameByteArray = new short[socketFrameAddrLen];
        System.arraycopy(frameByteArray, 0, validFrameByteArray, 0, socketFrameAddrLen);
        //补充最后一帧
        SocketRequest frame = new AckFrame(socketFrameStartAddr,
                validFrameByteArray, functionTag, 0);
        if (!TextUtils.isEmpty(modbusId)) {
            frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
        }
        // The last open frame is always appended. Every write frame here uses type 0.
        eachParamFrameList.add(frame);
        return eachParamFrameList;
    }

    @UniJSMethod(uiThread = false)
    public void sendFc16Msg(String json) {
        if (connectState != 2) {
            sendCallback("showToast", "0", "16");
            return;
        }
        Logger.log("---->sendFc16Msg:" + json);
        SendFc16JsonBean sendFc16JsonBean = JSON.parseObject(json, SendFc16JsonBean.class, Feature.OrderedField);
        if (sendFc16JsonBean == null) {
            sendCallback("sendFc16Msg", "0", "12");
        } else {
            String functionTag = sendFc16JsonBean.getFunctionTag();
            List<WriteBean> writeBeans = sendFc16JsonBean.getList();
            String modbusId = sendFc16JsonBean.getModbus_id();
            if (TextUtils.isEmpty(functionTag) || writeBeans == null || writeBeans.size() == 0) {
                sendCallback(functionTag, "0", "12");
                return;
            }
            List<ParamBean> paramList = loadRtuParams(mUniSDKInstance.getContext(), functionTag);
            if (paramList == null || paramList.size() <= 0) {
                sendCallback(functionTag, "0", "12");
            } else {
                // Same rule as in groupFc16Frames: a single placeholder address of -1 takes the
                // single write bean's address.
                if (paramList.size() == 1 && paramList.get(0).getStartaddr() == -1 && writeBeans.size() == 1) {
                    paramList.get(0).setStartaddr(writeBeans.get(0).getStartaddr());
                }
                // Values are matched by equal start address. A parameter with no matching write
                // bean keeps whatever write data its parsed copy held.
                for (int i = 0; i < paramList.size(); i++) {
                    int addr = paramList.get(i).getStartaddr();
                    for (int j = 0; j < writeBeans.size(); j++) {
                        if (addr == writeBeans.get(j).getStartaddr()) {//协议地址与数据地址相等
                            //配置对应参数值
                            paramList.get(i).setWriteData(writeBeans.get(j).getValue());
                            break;
                        }
                    }
                }

                List<SocketRequest> frameList = Collections.synchronizedList(new ArrayList<>());
                int socketFrameStartAddr = paramList.get(0).getStartaddr();
                ParamBean entityLast = paramList.get(paramList.size() - 1);
                // As for reads, the span runs from the first parameter's start to the last one's
                // end.
                int count = entityLast.getAddrlen() + entityLast.getStartaddr() - socketFrameStartAddr;
                if (count <= 110) {//单次写入
                    // The buffer has the span's length and is filled by appending each parameter's
                    // write data in list order.
                    short[] writeData = new short[count];
                    int index = 0;
                    for (int i = 0; i < paramList.size(); i++) {
                        short[] paramData = paramList.get(i).getWriteData();
                        for (int k = 0; k < paramData.length; k++) {
                            writeData[index] = paramData[k];
                            index++;
                        }
                    }
                    // A single write frame uses type 0.
                    SocketRequest frame = new AckFrame(paramList.get(0).getStartaddr(), writeData, functionTag, 0);
                    if (!TextUtils.isEmpty(modbusId)) {
                        frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                    }
                    frameList.add(frame);
                } else {//分多个数据包写入
                    // Split as in dispatchFc03Frames: ceil(span / 100) frames, each with an equal
                    // share of the parameters and the last taking the remainder. The types are 1,
                    // 2 and 0 for the first, middle and last frames.
                    int multiCount = (int) Math.ceil(count / 100.0);//n次
                    int averageParamCount = paramList.size() / multiCount;//ParamBean数组每次的平均长度
                    for (int i = 0; i < multiCount; i++) {
                        int type = 2;//后续帧
                        List<ParamBean> paramList2;
                        if (i == multiCount - 1) {//最后一次
                            type = 0;//最后1帧
                            paramList2 = paramList.subList(i * averageParamCount, paramList.size());
                        } else {
                            paramList2 = paramList.subList(i * averageParamCount, (i + 1) * averageParamCount);
                            if (i == 0) {
                                type = 1;//第一帧
                            }
                        }
                        if (paramList2 != null && paramList2.size() > 0) {
                            ParamBean paramBeanFirst = paramList2.get(0);
                            ParamBean paramBeanLast = paramList2.get(paramList2.size() - 1);
                            int paramCount = paramBeanLast.getAddrlen() + paramBeanLast.getStartaddr() - paramBeanFirst.getStartaddr();

                            // Each frame's buffer is sized from the span of its own parameters.
                            short[] writeData = new short[paramCount];
                            int index = 0;
                            // 只拷贝本帧内参数的写入值
                            for (int j = 0; j < paramList2.size(); j++) {
                                short[] paramData = paramList2.get(j).getWriteData();
                                for (int k = 0; k < paramData.length; k++) {
                                    writeData[index] = paramData[k];
                                    index++;
                                }
                            }
                            SocketRequest frame = new AckFrame(paramBeanFirst.getStartaddr(), writeData, functionTag, type);
                            if (!TextUtils.isEmpty(modbusId)) {
                                frame.setModbusId(Short.parseShort(modbusId));//兼容,传modbus_id，就传入
                            }
                            frameList.add(frame);
                        }
                    }
                }
                // All frames of the write go to the service in one event.
                EventBus.getDefault().post(new BusEvent<>("addFrame", frameList));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCallback(UniJSCallback callback) {
        // Replaces the callback without running initBleModule, then confirms with code 1 through
        // the new callback.
        this.callback = callback;
        sendCallback("setCallback", "1", "");
    }

    public static List<ParamBean> loadRtuParams(Context context, String functionTag) {
        StringBuilder json = new StringBuilder();
        try {
            AssetManager mgr = context.getAssets();//得到AssetManager
            // The asset name is the part of functionTag before the first underscore: "abc_read"
            // opens rtu/abc.json. A null functionTag throws NullPointerException here, outside the
            // IOException catch.
            BufferedReader br = new BufferedReader(new InputStreamReader(mgr.open("rtu/" + functionTag.split("_")[0] + ".json")));
            String line = "";
            while ((line = br.readLine()) != null) {
                json.append(line);
            }
            br.close();
        } catch (IOException e) {
            // A missing asset is only logged. The empty text is then parsed, and every caller
            // treats a null or empty result as code 12.
            e.printStackTrace();
        }
        //json
        return JSON.parseObject(json.toString(), new TypeReference<List<ParamBean>>() {
        }, Feature.OrderedField);
    }

    /**
     * Shared by every connectDevice scan. It connects to a result whose c() equals deviceName and
     * reports failure from onStop when no connection attempt was made.
     */
    public BleScanCallback<BleDevice> scanCallback = new BleScanCallback<BleDevice>() {
        @Override
        public void onLeScan(BleDevice result, int rssi, byte[] scanRecord) {
            Logger.log("扫描到11-----》" + result.c() + ",,,,," + result.a() + ",,,," + result.b() + "\n");

            // Results with an empty c() are ignored.
            if (TextUtils.isEmpty(result.c())) {
                return;
            }
            Logger.log("扫描到-----》" + result.c() + "\n");

            if (deviceName.equals(result.c())) {//找到设备
                Logger.log("开始连接---->" + result.c() + "," + result.a());
                // The state becomes 1 and scanning stops before the userDisconnected check, so
                // onStop does not report code 15 even when the connection is then abandoned.
                connectState = 1;
                ble.stopScan();
                //连接蓝牙
                if (userDisconnected) {
                    // disconnect ran while the scan was active, so no connection is made.
                    return;
                }
                ble.connect(result, new BleConnectCallback<BleDevice>() {
                    @Override
                    public void onConnectionChanged(BleDevice device) {
                        // When g() is true, the service is told the link is down, JavaScript gets
                        // code 16, and state 0 blocks the send methods again.
                        if (device.g()) {//连接失败或连接断开
                            Logger.log("连接断开-----》" + device.c() + "\n");
                            EventBus.getDefault().post(new BusEvent<>("isConnect", false));
                            sendConnectFailure("16");
                            connectState = 0;
                        } else if (device.e()) {
                            EventBus.getDefault().post(new BusEvent<>("isConnect", true));
                            connectState = 2;
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
                        super.onServicesDiscovered(device, gatt);
                        // Stored as soon as services are found, so disconnect can reach the device
                        // even before onReady.
                        bleDevice = device;
                    }

                    @Override
                    public void onReady(BleDevice device) {
                        super.onReady(device);
                        bleDevice = device;
                        Logger.log("---->connectDevice:蓝牙已连接，启动服务");
                        // Checked again because disconnect may run between the connect call and
                        // this callback.
                        if (userDisconnected) {
                            return;
                        }
                        startBluetoothService(device);
                        // Unless a true returnPairing event cancels it first, PairingRunnable runs
                        // 30,000 ms later on the handler created in initBleModule.
                        handler.postDelayed(new PairingRunnable(), 30 * 1000);
                    }
                });
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // A matching result sets connectState to 1 before stopping the scan. So code 15 is
            // sent when the scan ends while the state is still 0.
            if (connectState == 0) {//未搜索到设备
                Logger.log("connectDevice---->未搜索到设备");
                sendConnectFailure("15");
            }
        }
    };

}
