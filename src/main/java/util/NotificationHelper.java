package util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class NotificationHelper {
    private static final String CHANNEL_ID = "device_link";

    public static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification permission is requested at runtime only on Android 13 and above.
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 356);
        }
    }

    //前台服务通知
    public static void showNotification(Service service, String title) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels are required from Android 8 on. Creating an existing channel again does not
            // add another, so this can run on every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(service);
        }
        Notification notification = builder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .build();
        // The id is fixed at 1, so repeated starts update one notification.
        service.startForeground(1, notification);
    }
}
