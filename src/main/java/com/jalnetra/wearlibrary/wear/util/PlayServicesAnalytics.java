/*
 * Sends Google Analytics hits (screen views, events, timings and a purchase) to each tracker that
 * GoogleAnalyticsService supplies. Each hit is built fresh and tagged through getDimension1 and
 * getDimension2. The second of these checks every known app id against the PackageManager, so each
 * hit costs one package lookup per id. logAppInstalledProperties reports installed sibling apps
 * once per app version, using a flag in the "Analytics" shared preferences.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Every hit goes to each tracker from GoogleAnalyticsService and carries custom dimension 1, a
 * fixed version string, and dimension 2, the count of installed apps from JalnetraWearApps.
 */
public class PlayServicesAnalytics {
    /**
     * Sends two hits per tracker: a screen view named after event, then an event hit with category
     * and event. setScreenName stays set on the tracker, so later hits from that tracker also
     * carry this name until it is changed.
     */
    public static void logScreenEvent(Context c, String category, String event) {
        for (Tracker t : GoogleAnalyticsService.getTracker()) {
            t.setScreenName(event);
            t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))
                .build());
            t.send(new HitBuilders.EventBuilder(category, event)
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))
                .build());
        }
    }
    
    public static void logEvent(Context c, String category, String event) {
        for (Tracker t : GoogleAnalyticsService.getTracker()) {
            t.send(new HitBuilders.EventBuilder(category, event)
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))
                .build());
        }
    }    

    /**
     * The label is attached to the timing hit, and timeInMilliseconds is sent unchanged as the
     * timing value.
     */
    public static void logUserTiming(Context c, String category, String variable, String label, long timeInMilliseconds) {
        for (Tracker t : GoogleAnalyticsService.getTracker()) {
            t.send(new HitBuilders.TimingBuilder(category, variable, timeInMilliseconds)
                .setLabel(label).setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))
                .build());
        }
    }
    
    /**
     * Unlike logScreenEvent, the screen name joins both arguments, e.g. "Settings: Open", and no
     * event hit follows.
     */
    public static void logPageView(Context c, String category, String event) {
        for (Tracker t : GoogleAnalyticsService.getTracker()) {
            t.setScreenName(category + ": " + event);
            t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))
                .build());
        }
    }
    
    /**
     * Sends a transaction hit followed by a single item hit.
     */
    public static void logPurchase(Context c, String transactionid, String affiliation, String skuid, String productName, String category, double totalPrice, String currencyCode) {
        // Revenue and item price are both totalPrice, with quantity 1 and zero tax and shipping.
        // Both hits share transactionid, which ties the item to its transaction.
        for (Tracker t : GoogleAnalyticsService.getTracker()) {
            t.send(new HitBuilders.TransactionBuilder()
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))            
                .setTransactionId(transactionid)
                .setAffiliation(affiliation)
                .setCurrencyCode(currencyCode)
                .setRevenue(totalPrice)
                .setTax(0)
                .setShipping(0)
                .build());        
            t.send(new HitBuilders.ItemBuilder()
                .setCustomDimension(1, getDimension1(c))
                .setCustomDimension(2, getDimension2(c))            
                .setTransactionId(transactionid)
                .setName(productName)
                .setSku(skuid)
                .setCategory(category)
                .setPrice(totalPrice)
                .setQuantity(1)
                .setCurrencyCode(currencyCode)
                .build());   
        }
    }

    private static String getDimension1(Context c) {
        return "2.0beta";
    }

    /**
     * Counts the app ids from JalnetraWearApps that the PackageManager finds, this app included;
     * for example, three installed gives "3 apps".
     */
    private static String getDimension2(Context c) {
        int count = 0;
        for (String id : JalnetraWearApps.getAllAppIds()) {
            if (isInstalled(c, id)) {
                count++;
            }
        }
        return count + " apps";
    }

    /**
     * The flag key carries the version code, e.g. "Reported12", so each new version reports again.
     * The flag is committed before any hit is sent, so a failure while logging does not cause a
     * repeat. With three ids installed, one of them this app, two AppInstalled events go out and
     * AppCount is "3".
     */
    public static void logAppInstalledProperties(Context c) {
        // Only do this once per app version
        String prefName = "Reported" + getVersionCode(c);
        SharedPreferences sp = c.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
        if (!sp.getBoolean(prefName, false)) {
            sp.edit().putBoolean(prefName, true).commit();
            
            int count = 0;
            for (String id : JalnetraWearApps.getAllAppIds()) {
                if (isInstalled(c, id)) {
                    if (!id.equals(c.getPackageName())) {
                        // Don't bother to log this app. Only others.
                        logEvent(c, "AppInstalled", id);
                    }
                    count++;
                }
            }
            // This event just reports how many apps are installed
            logEvent(c, "AppCount", "" + count);
        }
    }
    
	/**
	 * Only NameNotFoundException counts as not installed; any package that resolves counts as
	 * installed.
	 */
	private static boolean isInstalled(Context c, String appId) {
	    PackageManager pm = c.getPackageManager();
	    boolean installed = true;
	    try {
	       pm.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;		
	}

    /**
     * Falls back to 0 when the own package cannot be looked up, which makes the preference key
     * "Reported0".
     */
    private static int getVersionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }        
    }
    
}
