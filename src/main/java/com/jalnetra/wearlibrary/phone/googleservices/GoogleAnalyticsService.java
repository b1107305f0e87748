/*
 * Holds two process-wide Google Analytics trackers that init creates together: one for the
 * caller's ID and one for a fixed ID. Both trackers have advertising-ID collection turned on.
 * getTracker returns an empty list before init, and the fixed tracker first afterwards.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsService {
    private static Tracker appTracker;
    private static Tracker mainTracker;

    public static void init(Context context, String trackerId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        appTracker = analytics.newTracker(trackerId);
        appTracker.enableAdvertisingIdCollection(true);

        mainTracker = analytics.newTracker("UA-XXXXXXXX-X");
        mainTracker.enableAdvertisingIdCollection(true);
    }

    public static List<Tracker> getTracker() {
        // Only mainTracker is checked, because init assigns both trackers in the same call.
        if (mainTracker == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(mainTracker, appTracker);
        }
    }
}
