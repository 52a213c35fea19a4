/*
 * Exposes Android runtime permission checks, the SDK level, the app settings page and the build's
 * shop name to uni-app JavaScript. Both check methods store the caller's callback and a reusable
 * JSON object in shared fields, then test every listed permission. They either answer at once or
 * ask the system, whose answer arrives in onRequestPermissionsResult under request code 253 or
 * 254. Because the fields are overwritten on each call, a reply goes to the callback of the most
 * recent check call. Callbacks are kept alive, so one callback can receive several results.
 */
package com.zenlelia.distributed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*动态权限请求模块*/
public class PermissionsModule extends UniModule {

    /**
     * Callback of the latest check call; both the immediate answer and the later system answer go
     * to it.
     */
    private UniJSCallback mCallBack;
    private JSONObject mCallBackJson;

    //检查权限
    @UniJSMethod(uiThread = false)
    public void checkPermissions(String permissions, UniJSCallback callback) {
        mCallBackJson = new JSONObject();
        mCallBack = callback;
        Log.e("123", "Permissions--->" + permissions);
        //权限列表
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // On API 31 and later the legacy pair is swapped for the three newer Bluetooth
            // permissions, but only where BLUETOOTH is directly followed by BLUETOOTH_ADMIN, each
            // with the android.permission prefix and a comma after both. A list of BLUETOOTH,
            // BLUETOOTH_ADMIN, ACCESS_FINE_LOCATION becomes SCAN, ADVERTISE, CONNECT,
            // ACCESS_FINE_LOCATION, while a list ending in BLUETOOTH_ADMIN is left unchanged.
            permissions = permissions.replace("android.permission.BLUETOOTH," +
                    "android.permission.BLUETOOTH_ADMIN,", "android.permission.BLUETOOTH_SCAN," +
                    "android.permission.BLUETOOTH_ADVERTISE,android.permission.BLUETOOTH_CONNECT,");
        }
        // Entries are not trimmed, so a space after a comma stays part of the permission name.
        String[] mPermissionList = permissions.split(",");
        int hasPermission = checkPermissions(mPermissionList);
        if (hasPermission == 1) {
            //有权限
            sendResult(1);
        } else if (hasPermission == -2) {
            sendResult(-2);
        } else {
            // Requires the instance context to be an Activity; the system answer comes back under
            // request code 253 and is reduced to code 1 or 0.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    mPermissionList, 253);
        }
    }

    /**
     * Reuses one JSON object, cleared each time, so the payload is only the code; nothing is sent
     * until a check method has set both fields.
     */
    private void sendResult(int code) {
        if (mCallBack != null && mCallBackJson != null) {
            mCallBackJson.clear();
            mCallBackJson.put("code", code);
            mCallBack.invokeAndKeepAlive(mCallBackJson);
        }
    }

    //检查权限has回调
    @UniJSMethod(uiThread = false)
    public void checkPermissionsHasResult(String permissions, UniJSCallback callback) {
        mCallBackJson = new JSONObject();
        mCallBack = callback;
        Log.e("123", "Permissions--->" + permissions);
        //权限列表
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions = permissions.replace("android.permission.BLUETOOTH," +
                    "android.permission.BLUETOOTH_ADMIN,", "android.permission.BLUETOOTH_SCAN," +
                    "android.permission.BLUETOOTH_ADVERTISE,android.permission.BLUETOOTH_CONNECT,");
        }
        String[] mPermissionList = permissions.split(",");
        int hasPermission = checkPermissions(mPermissionList);
        if (hasPermission == 1) {
            //有权限
            sendResult(1);
        } else if (hasPermission == -2) {
            sendResult(-2);
        } else {
            // Code 254 routes the system answer to the per-permission report in
            // onRequestPermissionsResult; when everything is already granted, the caller gets only
            // code 1 with no data list.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    mPermissionList, 254);
        }
    }

    //获取Android Version版本号
    @UniJSMethod(uiThread = false)
    public String getAndroidVersion() {
        int androidVersion = Build.VERSION.SDK_INT;
        Log.e("123", "getAndroidVersion--->" + androidVersion);
        // Returns SDK_INT as text, e.g. 30 becomes "30".
        return androidVersion + "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //permissions :请求的权限的字符串数组
        //grantResults : 请求授予或拒绝的权限，替换现有的PackageManager。PERMISSION_GRANTED或PackageManager。PERMISSION_DENIED
        if (requestCode == 253) {
            //权限有响应
            boolean isAllGrant = grantResults.length > 0;//请求被中断时结果为空
            // Any single result other than granted turns the answer into code 0, e.g. results [0,
            // -1] send 0.
            for (int result : grantResults) {
                //如果存在权限拒绝
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isAllGrant = false;
                }
            }
            if (isAllGrant) {
                //所有权限均通过
                sendResult(1);
            } else {
                sendResult(0);
            }
        } else if (requestCode == 254) {
            Log.e("123", "返回--->");
            Log.e("123", Arrays.toString(grantResults));
            // A fresh object is built here, so the shared mCallBackJson is left untouched; this
            // reply also carries a tag field.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", "onRequestPermissionsResult");
            if (permissions != null) {
                //权限有响应
                int successPermission;
                // Pairs are built only up to the shorter of the two arrays, e.g. 3 names and 2
                // results give 2 entries, so neither array is read past its end.
                if (permissions.length > grantResults.length) {
                    successPermission = grantResults.length;
                } else {
                    successPermission = permissions.length;
                }
                List<PermissionResult> tempPermissionResultList = new ArrayList<>();
                for (int i = 0; i < successPermission; i++) {
                    tempPermissionResultList.add(new PermissionResult(permissions[i],
                            grantResults[i] == PackageManager.PERMISSION_GRANTED));
                }
                jsonObject.put("code", 1);
                jsonObject.put("data", tempPermissionResultList);

            } else {
                // Code 0 with no data when the system passes no permission names.
                jsonObject.put("code", 0);
            }
            if (mCallBack != null) {
                mCallBack.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    // 软件外跳转到系统权限设置页面
    @UniJSMethod(uiThread = false)
    public void skipToSet() {
        // Opens the system app-details page for this package; the cast requires the instance
        // context to be an Activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(),
                null));
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 330);
    }

    //检查权限
    private int checkPermissions(String[] permissions) {
        // Stops at the first permission not granted and returns -1; returns 1 only when every
        // entry is granted.
        for (String str : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), str) !=
                    PackageManager.PERMISSION_GRANTED) {
                //是否具有 permission 中指明的权限
                //说明有一个权限未通过
                return -1;
            }
        }
        return 1;
    }

    @UniJSMethod(uiThread = false)
    public String getShopName() {
        // Returns the compile-time shop name from BuildConfig, "google" in this build.
        return BuildConfig.SHOP_NAME;
    }
}
