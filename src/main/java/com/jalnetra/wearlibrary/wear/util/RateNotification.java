package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.R;

/**
 * Asks once, after the user has used the app a number of times, whether they like it. The like
 * and dislike actions go to RateNotificationIntentsService.
 */
public class RateNotification {

    private static final int NOTIFICATION_ID = 84165;
    private static final int USES_BEFORE_ASKING = 10;

    /**
     * Counts one use from the source. The notification is shown on the USES_BEFORE_ASKING-th use
     * and never again.
     */
    public static void mayShowRateNotification(Context context, String source) {
        SharedPreferences prefs = context.getSharedPreferences("RateNotification", Context.MODE_PRIVATE);
        if (prefs.getBoolean("Shown", false)) {
            return;
        }
        int uses = prefs.getInt("Uses", 0) + 1;
        boolean show = uses >= USES_BEFORE_ASKING;
        prefs.edit().putInt("Uses", uses).putBoolean("Shown", show).commit();
        if (show) {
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

    public static void removeNotification(Context context) {
        WatchNotification.cancel(context, NOTIFICATION_ID);
    }
}
