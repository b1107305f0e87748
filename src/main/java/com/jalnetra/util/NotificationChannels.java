/*
 * Registers notification channels with the system on Android 8 and later, and does nothing on
 * older versions, which have no channels.
 */
package com.jalnetra.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's notification channels (Android 8 and later); subclasses add their own.
 */
public class NotificationChannels {

    /**
     * Id of the channel that init creates.
     */
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";

    public NotificationChannels() {
    }

    public static void init(Context context) {
        createChannel(context, DEFAULT_NOTIFICATION_CHANNEL_ID, "Notifications", "Notifications",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void createChannel(Context context, String id, String name, String description, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            // Creating a channel whose id already exists updates its name and description rather
            // than adding a second one, so repeated init calls are harmless.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
