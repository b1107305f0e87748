/*
 * Opens the Play Store page of a package, logs the click to Analytics and tags the link with a
 * referrer naming the promotion and the calling app. getShowAppIntent builds a view intent for the
 * store web URL and, when the Play Store app can handle it, pins the intent to that app's
 * activity; showApp only starts the intent.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.jalnetra.wearlibrary.phone.features.Analytics;

import java.util.List;

public class PlayStore
{
    public static void showApp(Context context, JalnetraWearApps.App app, String crossPromoName)
    {
        Intent intent = getShowAppIntent(context, app.packageName, crossPromoName);
        context.startActivity(intent);
    }

    public static Intent getShowAppIntent(Context context, String packageName, String crossPromoName)
    {
        Analytics.logEvent(context, "CrossPromo", "CrossPromoClicked: " + crossPromoName + " " + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The referrer value is itself URL-encoded (%3D for = and %26 for &) so the utm fields
        // stay inside the one referrer parameter; crossPromoName is inserted unencoded.
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dinapplink%26utm_medium%3D" + crossPromoName + "%26utm_campaign%3D" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Target the Play Store activity directly if it can handle the intent
        ComponentName component = getPlayStoreComponentName(context, intent);
        intent.setComponent(component);
        return intent;
    }

    private static ComponentName getPlayStoreComponentName(Context context, Intent intent)
    {
        List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo otherApp : otherApps)
        {
            String packageName = otherApp.activityInfo.applicationInfo.packageName;
            if(packageName.equals("com.android.vending"))
            {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                return new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
            }
        }
        // A null result leaves the intent implicit after setComponent, so the system resolves it
        // normally, for example to a browser.
        return null;
    }
}
