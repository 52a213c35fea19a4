/*
 * Runs app-level setup when the uni-app host creates the main process or a sub-process, and both
 * hooks do the same steps in the same order. They decide debug logging from the debuggable flag,
 * start Logger, create and initialise the shared SdkManager, then start the Ble library. The
 * outcome of Ble setup is kept in the static bleReady flag, which other code reads through
 * isBleReady.
 */
package com.zenlelia.uniplugin_module;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import cn.com.heaton.blelibrary.ble.Ble;

import com.zenlelia.uniplugin_module.utils.LogUtils;

import util.Logger;
import common.SdkManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import java.util.UUID;

public class ModleAppProxy implements UniAppHookProxy {
    public static int bleState;
    /**
     * Starts false and is changed only by the init callback below, so it stays false until success
     * is reported and returns to false on failure.
     */
    public static boolean bleReady = false;//Ble的初始化，是否成功

    public static boolean isBleReady() {
        return bleReady;
    }

    @Override
    public void onCreate(Application application) {
        // True only when the ApplicationInfo exists and its FLAG_DEBUGGABLE bit is set.
        boolean isDebug = (
                application.getApplicationInfo() != null
                        && ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        );
        LogUtils.setDebug(isDebug);
        //显示Logger日志进行测试
        Logger.init(application.getApplicationContext());
        // Double-checked creation under the class lock, so only one SdkManager is assigned even if
        // two hooks race; init still runs on every hook call.
        if (SdkManager.instance == null) {
            synchronized (SdkManager.class) {
                if (SdkManager.instance == null) {
                    SdkManager.instance = new SdkManager();
                }
            }
        }
        SdkManager.instance.init(application);

        initBle(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        boolean isDebug = (
                application.getApplicationInfo() != null
                        && ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        );
        LogUtils.setDebug(isDebug);
        Logger.init(application.getApplicationContext());
        if (SdkManager.instance == null) {
            synchronized (SdkManager.class) {
                if (SdkManager.instance == null) {
                    SdkManager.instance = new SdkManager();
                }
            }
        }
        SdkManager.instance.init(application);
        initBle(application);
    }

    /**
     * Configures the Ble singleton through a chained builder with the fixed values and three fixed
     * UUIDs shown, then initialises it with the given context; the callback only records success
     * or failure in bleReady.
     */
    public static void initBle(Context appContext) {
        Ble.q()
                .j(false)
                .m(true)
                .g(false)
                .i(false)

                .h(15000)
                .k(7)
                .l(12000)
                .o(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                .p(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
                .n(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))
                .a(appContext,
                        new Ble.InitCallback() {
                            @Override
                            public void failed(int code) {
                                bleReady = false;
                            }

                            @Override
                            public void success() {
                                bleReady = true;
                            }
                        }
                );
    }
}
