package common;

import android.app.Application;

/**
 * 保存Application，供没有Context的工具类使用
 */
public class SdkManager {
    public static volatile SdkManager instance;
    public Application application;

    public void init(Application application) {
        this.application = application;
    }
}
