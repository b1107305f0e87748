/*
 * Turns each push message that arrives as a start intent into a notification plus a callback call,
 * then asks to stop. The static callback set by init is shared by every start of the service.
 * fromMessage filters the extras, and showNotification builds a notification that opens the app's
 * launch activity when tapped.
 */
package com.jalnetra.common.gcm;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Receives push messages (the GCM "com.google.android.c2dm.intent.RECEIVE" intent, message data in its
 * extras). A message with action "show_notification" is shown as a notification and handed to the callback
 * given to init.
 */
public class GcmService extends Service
{
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * A fixed id, so each call to notify replaces the notification this service showed before
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 7301;

    /**
     * Static so it outlives service instances; while init has not run it is null, and messages are
     * still shown but no one else is told.
     */
    private static ShowNotificationActionCallback callback;

    public static void init(Application application, ShowNotificationActionCallback showNotificationActionCallback)
    {
        callback = showNotificationActionCallback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction()))
        {
            ShowNotificationActionData data = ShowNotificationActionData.fromMessage(intent.getExtras());
            // Null for a missing bundle or any action other than show_notification; such messages
            // are dropped without a notification.
            if (data != null)
            {
                showNotification(this, data);
                if (callback != null)
                    callback.dataReceived(data);
            }
        }
        // stopSelf(startId) stops the service only if no later start has arrived meanwhile, so a
        // newer message is not cut off.
        stopSelf(startId);
        // The system does not recreate the service after killing it unless new starts are pending.
        return START_NOT_STICKY;
    }

    private static void showNotification(Context context, ShowNotificationActionData data)
    {
        // Null when the package has no launcher activity; the notification then gets no tap
        // action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setContentTitle(data.title);
        nb.setContentText(data.text);
        nb.setSmallIcon(context.getApplicationInfo().icon);
        if (open != null)
            nb.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        // Tapping the notification also removes it.
        nb.setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, nb.build());
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service: binding returns no interface.
        return null;
    }
}
