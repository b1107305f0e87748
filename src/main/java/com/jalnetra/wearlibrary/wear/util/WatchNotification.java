package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.jalnetra.wearlibrary.R;

/**
 * Simple notifications of the watch app: a text with an icon that runs an intent when tapped.
 */
public class WatchNotification {

    private static final String CHANNEL_ID = "watch_notifications";

    /**
     * @param background large image behind the notification, or null for none
     */
    public static void show(Context context, int id, String text, int iconRes, Bitmap background, PendingIntent intent) {
        Notification.Builder builder = createBuilder(context)
                .setContentTitle(text)
                .setSmallIcon(iconRes)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (background != null) {
            builder.setLargeIcon(background);
        }
        getManager(context).notify(id, builder.build());
    }

    static void cancel(Context context, int id) {
        getManager(context).cancel(id);
    }

    static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A builder on the watch app's notification channel, which is created on first use.
     */
    static Notification.Builder createBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getManager(context);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.watch_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            return new Notification.Builder(context, CHANNEL_ID);
        }
        return new Notification.Builder(context);
    }
}
