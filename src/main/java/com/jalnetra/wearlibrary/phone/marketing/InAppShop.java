/*
 * Sets up a process-wide in-app shop that creates a billing service, turns licensed purchases into
 * license flags, and runs a time-based sale schedule. init must run first, because the constructor
 * stores itself in the static instance that getInstance and the popup read. All sale timing is
 * measured from a first-start timestamp in the FirstStartTime preferences file, plus an optional
 * second-offer timestamp in the same file. The product ID getters use that timing to pick the
 * discounted or the regular ID. Purchases go out through showGooglePlayShop with request code
 * 11946 and come back through onShopActivityResult.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.googleservices.GooglePlayInAppBillingService;
import com.jalnetra.wearlibrary.phone.util.AlarmNotification;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InAppShop {
    /**
     * Set by the constructor, so it holds the most recently built shop; it is null until init has
     * been called.
     */
    private static InAppShop instance;

    public static InAppShop getInstance() {
        return instance;
    }

    /**
     * Passes an empty legacy ID array, so only the eight product IDs declared below are accepted.
     */
    public static void init(final Context context, int appIcon, int appName, PendingIntent showShopIntent) {
        new InAppShop(context, appIcon, appName, showShopIntent, new String[]{});
    }

    public static final String FULL_VERSION_PRODUCT_ID = "full_unlock_key";
    public static final String FULL_VERSION_PRODUCT_ID_SPECIAL_50 = "full_unlock_key_special_50_percent_off";

    public static final String APP_BUNDLE_FLAT_PRODUCT_ID = "app_bundle_flat";
    public static final String APP_BUNDLE_FLAT_PRODUCT_ID_SPECIAL_33 = "app_bundle_flat_special_33_percent_off";
    public static final String APP_BUNDLE_ESSENTIALS_PRODUCT_ID = "app_bundle_essentials";
    public static final String APP_BUNDLE_ESSENTIALS_PRODUCT_ID_SPECIAL_33 = "app_bundle_essentials_special_33_percent_off";

    public static final String APP_BUNDLE_5_PRODUCT_ID = "app_bundle_5";
    public static final String APP_BUNDLE_5_PRODUCT_ID_SPECIAL_33 = "app_bundle_5_special_33_percent_off";

    /**
     * Resource IDs for the sale notification's icon and title, and the intent handed to
     * AlarmNotification.schedule with them.
     */
    private final int appName;
    private final int appIcon;
    private final PendingIntent showShopIntent;
    private final Context context;
    private final GooglePlayInAppBillingService googlePlayInAppBillingService;

    private InAppShop(
            final Context context, int appIcon, int appName,
            PendingIntent showShopIntent, String[] legacyProductIDs) {
        instance = this;

        this.context = context;
        this.appName = appName;
        this.appIcon = appIcon;
        this.showShopIntent = showShopIntent;

        // Each bundle set pairs the regular ID with its discounted one, so a purchase at either
        // price grants the same license.
        final Set<String> APP_BUNDLE_5_PRODUCT_IDS = new HashSet<String>();
        APP_BUNDLE_5_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_5_PRODUCT_ID);
        APP_BUNDLE_5_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_5_PRODUCT_ID_SPECIAL_33);

        final Set<String> APP_BUNDLE_FLAT_PRODUCT_IDS = new HashSet<String>();
        APP_BUNDLE_FLAT_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID);
        APP_BUNDLE_FLAT_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID_SPECIAL_33);

        final Set<String> APP_BUNDLE_ESSENTIALS_PRODUCT_IDS = new HashSet<String>();
        APP_BUNDLE_ESSENTIALS_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID);
        APP_BUNDLE_ESSENTIALS_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID_SPECIAL_33);

        // Holds every ID that licenses this app itself, bundles included, so a bundle bought for
        // this package also passes the last check in onUpdateLicensed.
        final Set<String> ACCEPTED_PRODUCT_IDS = new HashSet<String>();
        ACCEPTED_PRODUCT_IDS.add(InAppShop.FULL_VERSION_PRODUCT_ID);
        ACCEPTED_PRODUCT_IDS.add(InAppShop.FULL_VERSION_PRODUCT_ID_SPECIAL_50);

        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_5_PRODUCT_ID);
        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_5_PRODUCT_ID_SPECIAL_33);

        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID);
        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID_SPECIAL_33);

        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID);
        ACCEPTED_PRODUCT_IDS.add(InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID_SPECIAL_33);

        ACCEPTED_PRODUCT_IDS.addAll(Arrays.asList(legacyProductIDs));

        // The anonymous subclass supplies the packages to search for purchases, the public key for
        // each package, and the reaction to a licensed product.
        this.googlePlayInAppBillingService = new GooglePlayInAppBillingService(context) {

            @Override
            protected Set<String> getInAppPurchaseExposingPackageNames() {
                // return all apps which might own in app purchase
                return JalnetraWearApps.getAllAppIds();
            }

            @Override
            protected void onUpdateLicensed(String targetPackageName, String productID) {
                // The checks are not exclusive. A bundle ID bought for this package matches its
                // bundle set and then ACCEPTED_PRODUCT_IDS, so updateLicenseState runs twice, with
                // the bundle call first. The five-app and flat bundles license this app whichever
                // package holds the purchase.
                if (APP_BUNDLE_5_PRODUCT_IDS.contains(productID)) {
                    LicenseState.updateLicenseState(context, true, true, false, false);
                    AlarmNotification.clear(context);
                }
                if (APP_BUNDLE_FLAT_PRODUCT_IDS.contains(productID)) {
                    LicenseState.updateLicenseState(context, true, false, true, false);
                    AlarmNotification.clear(context);
                }
                if (APP_BUNDLE_ESSENTIALS_PRODUCT_IDS.contains(productID)) {
                    // Essentials licenses this app only if this app is among the essentials apps
                    // of the package that holds the purchase.
                    if(JalnetraWearApps.getEssentialsBundleAppIds(targetPackageName).contains(context.getPackageName())) {
                        LicenseState.updateLicenseState(context, true, false, false, true);
                        AlarmNotification.clear(context);
                    }
                }
                if (ACCEPTED_PRODUCT_IDS.contains(productID)) {
                    // A purchase counts here only if it was made for this package; the same ID
                    // owned by another package is ignored by this branch.
                    if (targetPackageName.equals(context.getPackageName())) {
                        LicenseState.updateLicenseState(context, true, false, false, false);
                        AlarmNotification.clear(context);
                    }
                }
			}

			@Override
			protected byte[] getPublicKeyBytes(String targetPackageName) {
                return JalnetraWearApps.getPublicKey(targetPackageName);
            }
        };


        // Must run before the sale checks below, which all measure time from the stored
        // first-start value.
        initFirstInstallTime(context);

        // Worked case with first start at T. Launched at T+30min, a notice is scheduled for T+1h.
        // Launched at T+2h, nothing is scheduled because that time has passed. Launched on day
        // three, neither branch runs and the second offer waits for showShop. Launched after day
        // seven with no offer yet, an offer starts one hour from now.
        if(isInFirstDayPeriod()) {
            long notificationTime = getFirstHourTime();
            if (System.currentTimeMillis() < notificationTime)
                showSaleNotification(notificationTime, R.string.fifty_percent_off_notification_text);
        }

        else if(!isInFirstWeekPeriod() && getSecondOfferStartTime() == -1) {
            // no special offer yet..
            initSecondOfferStartTime();
            showSaleNotification(getSecondOfferStartTime(), R.string.fifty_percent_off_second_notification_text);
        }
    }


    public void onShopActivityResult(int requestCode, int resultCode, Intent data) {
        // This code must match the one passed in showGooglePlayShop, or purchase results are
        // ignored; it fits in 16 bits, as support-library activities (PhoneActivity) require.
        if (requestCode == 11946) {
            googlePlayInAppBillingService.onInAppPurchaseResult(data);
        }
    }

    /**
     * Skipped once the app is a full version, so owners get no sale reminders.
     */
    private void showSaleNotification(long notificationTime, int text) {
        if (!LicenseState.isFullVersion(context))
            AlarmNotification.schedule(context, notificationTime, appIcon, R.string.fifty_percent_off_notification_message, appName, text, showShopIntent);
    }

    private void initFirstInstallTime(Context context) {
        // Written only once, so later starts keep the first timestamp; commit writes to disk
        // before it returns.
        SharedPreferences prefs = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        if(!prefs.contains("FirstStartTime")) {
            prefs.edit().putLong("FirstStartTime", System.currentTimeMillis()).commit();
        }
    }

    private long getFirstStartTime() {
        SharedPreferences prefs = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        // Falls back to now if nothing is stored, which would make every period check report a
        // fresh install.
        return prefs.getLong("FirstStartTime", System.currentTimeMillis());
    }

    private void initSecondOfferStartTime() {
        SharedPreferences prefs = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        if(!prefs.contains("SecondOfferTime")) {
            // The offer begins one hour after it is first set. It is never replaced once stored;
            // -1 from getSecondOfferStartTime means no offer has been set.
            prefs.edit().putLong("SecondOfferTime", System.currentTimeMillis() + 60 * 60 * 1000).commit();
        }
    }

    private long getSecondOfferStartTime() {
        SharedPreferences prefs = context.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE);
        return prefs.getLong("SecondOfferTime", -1);
    }

    public void showShop(Activity activity, String launchSource) {
        // Users with the full version plus the flat or the essentials bundle get no popup;
        // everyone else sees it.
        if(LicenseState.isFullVersion(context) && (LicenseState.isFlatBundle(context) || LicenseState.isEssentialsBundle(context))) {
            return;
        }

        InAppShopPopup.show(activity, launchSource);

        // Covers days one to seven, which the constructor leaves alone, so opening the shop in
        // that window starts the one-time second offer. Example: shop opened on day two at 9:00,
        // offer runs from 10:00 until 10:00 the next day.
        if(!isInFirstDayPeriod() && isInFirstWeekPeriod() && getSecondOfferStartTime() == -1) {
            initSecondOfferStartTime();
            showSaleNotification(getSecondOfferStartTime(), R.string.fifty_percent_off_second_notification_text);
        }
    }

    public void showGooglePlayShop(Activity activity, String launchSource, String productID, boolean isSubscription) {
        // The fixed request code must equal the one onShopActivityResult tests, or the purchase
        // result is dropped.
        googlePlayInAppBillingService.startPurchaseProcessAsync(activity, 11946, productID, isSubscription, launchSource);
    }

    // APP BUNDLE ESSENTIALS

    public String getEssentialsBundleProductId() {
        if(isEssentialsBundleSale())
            return InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID_SPECIAL_33;
        else
            return InAppShop.APP_BUNDLE_ESSENTIALS_PRODUCT_ID;
    }

    public List<JalnetraWearApps.App> getEssentialsBundleApps() {
        return JalnetraWearApps.getEssentialsBundleApps(context);
    }

    public boolean isEssentialsBundleSale() {
        return isInFirstDayPeriod() || isSecondOfferSale();
    }


    // APP BUNDLE FLAT

    public String getFlatBundleProductId() {
        if(isFlatBundleSale())
            return InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID_SPECIAL_33;
        else
            return InAppShop.APP_BUNDLE_FLAT_PRODUCT_ID;
    }

    public List<JalnetraWearApps.App> getFlatBundleApps(Context context) {
        return JalnetraWearApps.getFlatBundleApps(context);    }

    public boolean isFlatBundleSale() {
        // Unlike the other offers, the flat bundle is also discounted for single full version
        // owners, whom the popup offers it as an upgrade.
        return isInFirstDayPeriod() || isSecondOfferSale() || isSingleFullVersion();
    }

    public boolean isSingleFullVersion() {
        return LicenseState.isSingleFullVersion(context);
    }

    private boolean isSecondOfferSale() {
        // True for 24 hours after the stored offer start, with both ends included; the -1 check
        // keeps an unset offer from ever matching.
        return getSecondOfferStartTime() != -1 && getSecondOfferStartTime() <= System.currentTimeMillis() && getSecondOfferStartTime() + 1000 * 60 * 60 * 24 >= System.currentTimeMillis();
    }


    // FULL APP VERSION

    public boolean isFullVersionSale() {
        // The first hour is left out, matching the reminder scheduled for its end. The discount
        // runs from hour one to hour twenty-four of the first day, or during the second offer.
        return (!isInFirstHourPeriod() && isInFirstDayPeriod()) || isSecondOfferSale();
    }

    public String getFullVersionProductId() {
        if(isFullVersionSale())
            return InAppShop.FULL_VERSION_PRODUCT_ID_SPECIAL_50;
        else
            return InAppShop.FULL_VERSION_PRODUCT_ID;
    }


    // COMMON SALE FUNCTIONALITY

    private long getFirstHourTime() {
        return getFirstStartTime() + 1000 * 60 * 60;
    }

    private boolean isInFirstDayPeriod() {
        return System.currentTimeMillis() < getFirstStartTime() + 1000 * 60 * 60 * 24;
    }

    private boolean isInFirstWeekPeriod() {
        // The int products stay in range: a day is 86,400,000 ms and a week 604,800,000 ms, both
        // below 2,147,483,647. Each is then widened to long when added to the start time.
        return System.currentTimeMillis() < getFirstStartTime() + 1000 * 60 * 60 * 24 * 7;
    }

    private boolean isInFirstHourPeriod() {
        return System.currentTimeMillis() < getFirstHourTime();
    }



    // FACADE GOOGLE PLAY SERVICES

    public void getSkuDetails(Collection<String> productIds, GooglePlayInAppBillingService.GetSkuDetailsCallback getSkuDetailsCallback) {
        googlePlayInAppBillingService.getSkuDetails(productIds, getSkuDetailsCallback);
    }

    /**
     * Called when some other app changed the in-app purchases of some app
     */
    public void inappPurchasesChangedInOtherApp() {
        // Asks the billing service to recheck existing purchases after another app reports a
        // change.
        googlePlayInAppBillingService.checkAlreadyPurchasedAsync();
    }

}
