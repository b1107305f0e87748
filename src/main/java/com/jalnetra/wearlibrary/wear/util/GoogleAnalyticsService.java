package com.jalnetra.wearlibrary.wear.util;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch's analytics trackers, used by PlayServicesAnalytics. The watch app sets up none, so
 * its hits go nowhere until a tracker is added.
 */
public class GoogleAnalyticsService {
    private static final List<Tracker> trackers = new ArrayList<>();

    public static List<Tracker> getTracker() {
        return trackers;
    }
}
