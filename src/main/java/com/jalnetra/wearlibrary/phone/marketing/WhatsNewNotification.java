/*
 * Registers a handler that PackageUpgradedBroadcastReceiver runs after the app is upgraded, and
 * that handler posts a notification leading to the release notes. It compares the current
 * JalnetraWearApps what's-new text with the text saved at the last notification and stays silent
 * if they match, so an upgrade without new notes does not notify again. init must run in the
 * process before the upgrade broadcast arrives, because the receiver keeps the handler only in a
 * static field.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.util.ContextRunnable;
import com.jalnetra.wearlibrary.phone.util.PackageUpgradedBroadcastReceiver;

public class WhatsNewNotification
{
    public static void init(Context context, final int notificationId, final int icon, final int appName, final PendingIntent pendingIntent)
    {
        PackageUpgradedBroadcastReceiver.setPackageUpgradedRunnable(new ContextRunnable()
        {
            @Override
            public void run(Context context)
            {
                long now = System.currentTimeMillis();

                SharedPreferences preferences = context.getSharedPreferences("WhatsNewNotification", Context.MODE_PRIVATE);
                String lastText = preferences.getString("lastText", "");
                String text = JalnetraWearApps.getWhatsNewText(context);

                if (lastText.equals(text))
                    return;

                // Saved before posting so a later run with the same text is suppressed.
                preferences
                        .edit()
                        .putLong("lastShown", now)
                        .putString("lastText", text)
                        .commit();

                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                nb.setContentTitle(context.getResources().getString(R.string.new_notification_title, context.getResources().getString(appName)));
                nb.setContentText(context.getResources().getString(R.string.new_notification_message));
                nb.setSmallIcon(icon);
                nb.setContentIntent(pendingIntent);
                nb.setAutoCancel(true);
                nb.setDefaults(Notification.DEFAULT_ALL);

                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The caller's fixed notificationId makes a newer notice replace an older one
                // still showing.
                nm.notify(notificationId, nb.build());
            }
        });
    }
}
