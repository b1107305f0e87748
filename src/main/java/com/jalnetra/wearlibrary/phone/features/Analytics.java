/*
 * Sends Google Analytics hits for the phone app and for requests arriving from the watch. As a
 * Connection.Protocol it decodes each message by its path and calls the matching logger. Every
 * logger sends hits to each tracker from GoogleAnalyticsService, tagged with custom dimension 1
 * (Full or Free licence) and dimension 2 (the count of installed apps from the JalnetraWearApps
 * list). logPhoneProperties reports companion-app state and installed apps once per app version.
 * SplitTest keeps each test's group and each reported conversion in private SharedPreferences
 * files, so groups stay fixed and each conversion is reported once.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.phone.marketing.JalnetraWearApps;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;
import java.util.Random;

public class Analytics
    implements
        Connection.Protocol
{
    /**
     * Captured in init and used for all message-driven logging, so onMessageReceived relies on
     * init having run first.
     */
    private Context context;


    @Override
    public void init(
        Context context,
        Connection connection)
    {
        this.context = context;
    }


    @Override
    public void onConnected()
    {
    }


    @Override
    public void onMessageReceived(
        String node,
        String path,
        Connection.MessageInputStream in)
        throws Exception
    {
        // Fields are read in the order the sender wrote them, and a mismatch would misalign every
        // later read in the message. Unknown paths are ignored without reading the stream.
        switch (path)
        {
            case "/analytics_log_screen":
            {
                final String category = in.readUTF();
                final String screenName = in.readUTF();

                logScreenEvent(context, category, screenName);
                break;
            }

            case "/analytics_log_event":
            {
                final String category = in.readUTF();
                final String event = in.readUTF();

                logEvent(context, category, event);
                break;
            }

            case "/analytics_log_pageview":
            {
                final String category = in.readUTF();
                final String pageView = in.readUTF();

                logPageView(context, category, pageView);
                break;
            }

            case "/analytics_splittest":
            {
                final String testName = in.readUTF();
                final int value = in.readInt();

                // Stores the group sent by the watch only when this test has none yet; if a group
                // already exists, it wins and no event is logged.
                SplitTest.setInt(context, testName, value);
                break;
            }

            case "/analytics_conversion":
            {
                final String conversionName = in.readUTF();

                // Logged at most once per conversion name, together with every stored split test.
                SplitTest.logConversion(context, conversionName);
                break;
            }

            case "/analytics_usertiming":
            {
                final String category = in.readUTF();
                final String variable = in.readUTF();
                final String label = in.readUTF();
                final long value = in.readLong();

                logUserTiming(context, category, variable, label, value);
                break;
            }
        }
    }


    @Override
    public void onChannelOpened(
        String node,
        String path,
        Connection.ChannelInputStream in,
        Connection.ChannelOutputStream out)
        throws Exception
    {
    }


    /**
     * Sends both a screen view under screenName and an event with category as the category and
     * screenName as the action, so each call gives two hits per tracker. The screen name stays set
     * on the tracker for its later hits.
     */
    public static void logScreenEvent(
        Context context,
        String category,
        String screenName)
    {
        for (Tracker tracker : GoogleAnalyticsService.getTracker())
        {
            tracker.setScreenName(screenName);
            tracker.send(
                new HitBuilders.ScreenViewBuilder().
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    build());

            tracker.send(
                new HitBuilders.EventBuilder(category, screenName).
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    build());
        }
    }


    public static void logEvent(
        Context context,
        String category,
        String event)
    {
        for (Tracker tracker : GoogleAnalyticsService.getTracker())
        {
            tracker.send(
                new HitBuilders.EventBuilder(category, event).
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    build());
        }
    }


    /**
     * Unlike logScreenEvent, only a screen view is sent, named "category: pageView"; for example
     * "Settings" and "Main" give "Settings: Main".
     */
    private void logPageView(
        Context context,
        String category,
        String pageView)
    {
        for (Tracker tracker : GoogleAnalyticsService.getTracker())
        {
            tracker.setScreenName(category + ": " + pageView);
            tracker.send(
                new HitBuilders.ScreenViewBuilder().
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    build());
        }
    }


    private void logUserTiming(
        Context context,
        String category,
        String variable,
        String label,
        long value)
    {
        for (Tracker tracker : GoogleAnalyticsService.getTracker())
        {
            // value is passed as the timing interval, which TimingBuilder takes in milliseconds.
            tracker.send(
                new HitBuilders.TimingBuilder(
                    category,
                    variable,
                    value).
                        setLabel(label).
                        setCustomDimension(1, getDimension1(context)).
                        setCustomDimension(2, getDimension2(context)).
                        build());
        }
    }


    /**
     * Sends a transaction hit with zero tax and shipping, then one item hit of quantity one at the
     * same price. Both carry the same transaction id, which links them.
     */
    public static void logPurchase(
        Context context,
        String transactionId,
        String merchantName,
        String itemId,
        String itemName,
        String itemCategory,
        double price,
        String currencyCode)
    {
        for (Tracker tracker : GoogleAnalyticsService.getTracker())
        {
            tracker.send(
                new HitBuilders.TransactionBuilder().
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    setTransactionId(transactionId).
                    setAffiliation(merchantName).
                    setCurrencyCode(currencyCode).
                    setRevenue(price).
                    setTax(0.0).
                    setShipping(0.0).
                    build());

            tracker.send(
                new HitBuilders.ItemBuilder().
                    setCustomDimension(1, getDimension1(context)).
                    setCustomDimension(2, getDimension2(context)).
                    setTransactionId(transactionId).
                    setName(itemName).
                    setSku(itemId).
                    setCategory(itemCategory).
                    setPrice(price).
                    setQuantity(1).
                    setCurrencyCode(currencyCode).
                    build());
        }
    }


    private static String getDimension1(
        Context context)
    {
        return LicenseState.isFullVersion(context) ? "Full" : "Free";
    }


    private static String getDimension2(
        Context context)
    {
        // Counts every listed app present on the device, this app included if it is listed; three
        // installed gives "3 apps". This runs for each hit, so every hit repeats the package
        // lookups.
        int count = 0;
        for (String appId : JalnetraWearApps.getAllAppIds())
        {
            if (isInstalled(context, appId))
                ++count;
        }

        return count + " apps";
    }


    public static void logPhoneProperties(
        Context context)
    {
        // The key includes the version code, so the report repeats after each update. If the
        // lookup fails the code is 0 and the key becomes Reported0.
        String reportedKey = "Reported" + getVersionCode(context);
        SharedPreferences prefs = context.getSharedPreferences(
            "PhoneAnalytics",
            Context.MODE_PRIVATE);
        if (!prefs.getBoolean(reportedKey, false))
        {
            // Marked before sending, so a failure in the steps below is not retried until the next
            // version.
            prefs.edit().putBoolean(reportedKey, true).commit();

            InstallStatus.AndroidWearAppState state = Connection.get(
                context,
                InstallStatus.class).checkAndroidWearApp();
            // Any state other than these three logs nothing.
            switch (state)
            {
                case OK:
                    Analytics.logEvent(context, "Phone_CompanionApp", "OK");
                    break;

                case OUTDATED:
                    Analytics.logEvent(context, "Phone_CompanionApp", "Outdated");
                    break;

                case NOT_INSTALLED:
                    Analytics.logEvent(context, "Phone_CompanionApp", "Not installed");
                    break;
            }

            int count = 0;
            for (String appId : JalnetraWearApps.getAllAppIds())
            {
                if (isInstalled(context, appId))
                {
                    // This app's own package counts toward the total but gets no per-app event.
                    if (!appId.equals(context.getPackageName()))
                        Analytics.logEvent(context, "Phone_AppInstalled", appId);
                    ++count;
                }
            }

            Analytics.logEvent(context, "Phone_AppCount", "" + count);
        }
    }


    private static boolean isInstalled(
        Context context,
        String product)
    {
        boolean installed;
        try
        {
            // The package manager throws NameNotFoundException for a package that is not
            // installed; that is the only outcome treated as not installed.
            context.getPackageManager().
                getPackageInfo(product, PackageManager.GET_ACTIVITIES);

            installed = true;
        }
        catch (PackageManager.NameNotFoundException err)
        {
            installed = false;
        }

        return installed;
    }


    private static int getVersionCode(
        Context context)
    {
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager().
                getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        return versionCode;
    }


    /**
     * Split-test groups live in the SplitTests file (test name to int group); reported conversions
     * live in the Conversions file (name to true).
     */
    public static class SplitTest
    {
        /**
         * Log that a conversion has been made.
         *
         * @param context
         *  Application context.
         * @param conversionName
         *  Name to designate this conversion.
         */
        public static void logConversion(
            Context context,
            String conversionName)
        {
            SharedPreferences conversions = context.getSharedPreferences(
                "Conversions",
                Context.MODE_PRIVATE);
            // A name already marked skips all logging, so repeated calls send nothing more.
            if (!conversions.getBoolean(conversionName, false))
            {
                conversions.edit().putBoolean(conversionName, true).commit();

                for (Map.Entry<String,?> entry : getSplitTests(context).getAll().entrySet())
                {
                    String testName = entry.getKey();
                    // The cast relies on the SplitTests file holding only int values, as setInt
                    // writes them.
                    int testValue = (Integer) entry.getValue();

                    // Example: test "Layout" in group 1 and conversion "Buy" send category
                    // "SplitTest_Layout" with action "Conversion_Buy_B".
                    logConversionEvent(context, conversionName, testName, testValue);
                }
            }
        }


        /**
         * Carry out a split test with 50% probability.
         *
         * @param context
         *  Application context.
         * @param testName
         *  Name to designate this split test.
         *
         * @return
         *  50/50 result, true about 50% of the time.
         */
        public static boolean testBoolean(
            Context context,
            String testName)
        {
            // A fresh 0 or 1 is drawn on every call, but only the first is stored; later calls
            // return the stored group, so a user stays on one side.
            return setInt(
                context,
                testName,
                getRandomInt(getEqualDistribution(2))) != 0;
        }


        /**
         * Store the group of a split test unless one is already stored.
         *
         * @param context
         *  Application context.
         * @param testName
         *  Name to designate this split test.
         *
         * @return
         *  The stored group of this split test.
         */
        private static int setInt(
            Context context,
            String testName,
            int value)
        {
            SharedPreferences tests = getSplitTests(context);
            // The first value wins: later calls, including ones from the watch, neither overwrite
            // it nor log again.
            if (!tests.contains(testName))
            {
                SharedPreferences.Editor editor = tests.edit();
                editor.putInt(testName, value);
                editor.commit();

                logTestEvent(context, testName, value);
            }

            // Returns the stored value, which can differ from the value just passed in.
            return tests.getInt(testName, 0);
        }


        private static void logTestEvent(
            Context context,
            String testName,
            int groupValue)
        {
            logEvent(context, "SplitTest_" + testName, "Group_" + getGroupName(groupValue));
        }


        private static void logConversionEvent(
            Context context,
            String conversionName,
            String testName,
            int groupValue)
        {
            logEvent(
                context,
                "SplitTest_" + testName,
                "Conversion_" + conversionName + "_" + getGroupName(groupValue));
        }


        private static String getGroupName(
            int testValue)
        {
            // Maps by character offset: 0 gives A, 1 gives B, and so on.
            return Character.toString((char) ('A' + testValue));
        }


        private static SharedPreferences getSplitTests(
            Context context)
        {
            return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
        }


        private static int getRandomInt(
            double ... probabilities)
        {
            double x = new Random().nextDouble();
            int index = 0;
            // Adds probabilities into a running sum until it reaches x, which lies in [0, 1).
            // Example: with {0.5, 0.5} and x = 0.7 the sums are 0.5 and then 1.0, so index 1 is
            // chosen.
            for (double p = 0; index < probabilities.length; ++index)
            {
                p += probabilities[index];
                if (p >= x)
                    break;
            }

            // Handles x above the final sum when rounding leaves the total under 1 by picking the
            // last index. An empty array makes this return -1.
            if (index == probabilities.length)
                index = probabilities.length - 1;

            return index;
        }


        private static double[] getEqualDistribution(int count)
        {
            // Example: count 2 gives {0.5, 0.5}.
            double probabilities[] = new double[count];
            for (int i = 0; i < probabilities.length; ++i)
                probabilities[i] = 1.0 / count;

            return probabilities;
        }
    }
}
