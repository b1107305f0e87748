/*
 * Shows a one-time watch notification asking the user to rate the app once the full version has
 * been installed for more than two days. A flag in the "Rate" preferences is set before the
 * notification appears, so the prompt shows at most once.
 */
package com.jalnetra.wearmail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.WatchNotification;
import com.jalnetra.wearlibrary.wear.util.WatchNotificationIntentsService;

public class RateNotification {

    public static void showRateNotification(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Rate", Context.MODE_PRIVATE);
        // All three must hold: not shown before, full version, and installed for more than
        // 172,800,000 ms.
        if (!sharedPreferences.getBoolean("RateShown", false) && LicenseState.isFullVersion(context)
                && getInstallDuration(context) > (/* 2 days */2 * 24 * 60 * 60 * 1000L)) {
            // commit writes the flag synchronously, before the notification is shown.
            sharedPreferences.edit()
                    .putBoolean("RateShown", true)
                    .commit();

            int requestId = 84164;
            // Tapping the notification opens this package's store page along with the
            // rate-on-phone message.
            PendingIntent pendingIntent = WatchNotificationIntentsService.getOpenGooglePlayIntent(context, R.string.msg_rate_on_phone, context.getPackageName());

            WatchNotification.show(context, requestId, context.getString(R.string.rate_message), R.drawable.ic_launcher, null, pendingIntent);
        }
    }

    private static long getInstallDuration(Context context) {
        try {
            return System.currentTimeMillis() - context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the duration is 0, so the two-day check fails and nothing is
            // shown.
            return 0;
        }
    }

}
