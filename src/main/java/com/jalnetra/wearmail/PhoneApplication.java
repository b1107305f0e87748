/*
 * Process-wide setup that runs when the app starts. It initialises crash reporting, push
 * messaging, analytics, the in-app shop and upgrade notifications, then registers with Connection
 * and finally initialises MailApiBase. The shop and the upgrade notification get PendingIntents
 * built by PhoneActivity, so tapping them opens that screen with the matching extra.
 */
package com.jalnetra.wearmail;

import android.app.Application;

import com.jalnetra.common.gcm.GcmService;
import com.jalnetra.common.gcm.ShowNotificationActionCallback;
import com.jalnetra.common.gcm.ShowNotificationActionData;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;
import com.jalnetra.wearlibrary.phone.util.WearCrashReportingPhone;

public class PhoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        WearCrashReportingPhone.init(this);
        GcmService.init(this, new ShowNotificationActionCallback() {
            @Override
            public void dataReceived(ShowNotificationActionData data) {
            }
        });
        GoogleAnalyticsService.init(this, "UA-XXXXXXXX-X");
        // "notification" becomes the value that showShop receives when the shop is opened through
        // this PendingIntent.
        InAppShop.init(this, R.drawable.ic_launcher_wear, R.string.app_name,
                PhoneActivity.getShowShopPendingIntent(this, "notification"));
        WhatsNewNotification.init(this, 73453, R.drawable.ic_launcher_wear, R.string.app_name,
                PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(this));

        Connection.addApi(this);

        MailApiBase.init(this);
    }
}
