package util;

import android.content.Context;
import android.util.Log;

import com.zenlelia.uniplugin_module.utils.LogUtils;

public class Logger {
    private static String tag = "uniplugin";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void log(String msg) {
        if (LogUtils.isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
