/*
 * Schedules one delayed notification through AlarmManager and posts it when the alarm broadcast
 * comes back to this receiver. schedule packs message, title, text, icon and tap intent as extras,
 * and onReceive unpacks them into a notification. Every PendingIntent here uses request code 0 and
 * the same explicit intent, so at most one alarm is pending: a new schedule replaces the previous
 * one and its extras through FLAG_UPDATE_CURRENT, and clear cancels whichever is set.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmNotification extends BroadcastReceiver
{
    public AlarmNotification()
    {
    }

    public static void clear(Context context)
    {
        Context applicationContext = AndroidHelper.getApplicationContext(context);
        AlarmManager am = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Extras are not part of intent matching, so this bare intent still matches and cancels
        // the alarm set by schedule.
        Intent i = new Intent(applicationContext, AlarmNotification.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    public static void schedule(Context context, long triggerTimeMillis, int iconId, int messageId, int titleId, int textId, PendingIntent answerIntent)
    {
        // Resolves the three string resource ids, then delegates to the string variant.
        schedule(context, triggerTimeMillis, iconId, context.getString(messageId), context.getString(titleId), context.getString(textId), answerIntent);
    }

    public static void schedule(Context context, long triggerTimeMillis, int iconId, String message, String title, String text, PendingIntent answerIntent)
    {
        Context applicationContext = AndroidHelper.getApplicationContext(context);
        Intent i = new Intent(applicationContext, AlarmNotification.class);
        i.putExtra("EXTRA_MSG", message);
        i.putExtra("EXTRA_TEXT", text);
        i.putExtra("EXTRA_TITLE", title);
        i.putExtra("EXTRA_ICON", iconId);
        i.putExtra("EXTRA_INTENT", answerIntent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm is delivered at triggerTimeMillis wall-clock
        // time, or when the device next wakes after that.
        am.set(AlarmManager.RTC, triggerTimeMillis, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String msg = intent.getStringExtra("EXTRA_MSG");
        String title = intent.getStringExtra("EXTRA_TITLE");
        String text = intent.getStringExtra("EXTRA_TEXT");
        int iconId = intent.getIntExtra("EXTRA_ICON", 0);
        PendingIntent answerIntent = intent.getParcelableExtra("EXTRA_INTENT");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(iconId)
                .setTicker(msg)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(answerIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();

        // The id is constant, so a new alarm notification replaces one still showing instead of
        // adding another.
        nm.notify(654806648, notification);
    }
}
