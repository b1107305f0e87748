package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;

/**
 * Asks whether the user likes the app: at most once, only for the full version, and only two days
 * after the first install (the rule of the app's own RateNotification). The like and dislike
 * actions go to RateNotificationIntentsService.
 */
public class RateNotification {

    private static final int NOTIFICATION_ID = 84165;

    /**
     * Called on a use from the source; shows the notification when the rule above allows it.
     */
    public static void mayShowRateNotification(Context context, String source) {
        SharedPreferences prefs = context.getSharedPreferences("RateNotification", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("Shown", false) && LicenseState.isFullVersion(context)
                && getInstallDuration(context) > (/* 2 days */2 * 24 * 60 * 60 * 1000L)) {
            prefs.edit().putBoolean("Shown", true).commit();
            String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            Notification notification = WatchNotification.createBuilder(context)
                    .setContentTitle(context.getString(R.string.rate_question, appName))
                    .setSmallIcon(R.drawable.confirm_success)
                    .addAction(new Notification.Action.Builder(R.drawable.rate_like,
                            context.getString(R.string.rate_like),
                            RateNotificationIntentsService.getLikeIntent(context, source)).build())
                    .addAction(new Notification.Action.Builder(R.drawable.rate_dislike,
                            context.getString(R.string.rate_dislike),
                            RateNotificationIntentsService.getDislikeIntent(context, source)).build())
                    .build();
            WatchNotification.getManager(context).notify(NOTIFICATION_ID, notification);
        }
    }

    private static long getInstallDuration(Context context) {
        try {
            return System.currentTimeMillis() - context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void removeNotification(Context context) {
        WatchNotification.cancel(context, NOTIFICATION_ID);
    }
}
