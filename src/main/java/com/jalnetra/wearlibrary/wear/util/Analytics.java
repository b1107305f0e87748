/*
 * Routes analytics calls to one of two backends, depending on whether VersionHelper reports Wear
 * 2: PlayServicesAnalytics, or the Analytics class in the features package. Each event, page view,
 * screen and timing call also triggers a one-time report of watch hardware properties. The nested
 * SplitTest class gives each named test a group the first time it is asked, saves that group in
 * the "SplitTests" preferences and logs it. On Wear 2, logConversion later logs a conversion once
 * per name against every stored test group. Random groups come from a weighted draw over a
 * distribution the caller passes in.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;


import java.util.Map;
import java.util.Random;

public class Analytics {

    public static class SplitTest {

        /**
         * Stores value for testName only when no group is stored yet, so the first assignment
         * sticks. If an earlier launch stored 1 and this call draws 0, 1 is still returned. The
         * group event is logged only on that first write.
         */
        private static int setInt(Context context, String testName, int value) {
            SharedPreferences splitTests = getSplitTests(context);
            if (!splitTests.contains(testName)) {
                SharedPreferences.Editor editor = splitTests.edit();
                editor.putInt(testName, value);
                editor.commit();
                if (VersionHelper.isAndroidWear2(context)) {
                    logTestEvent(context, testName, value);
                }
                else {
                    // Fully qualified because that class has the same simple name, Analytics, as
                    // this one.
                    com.jalnetra.wearlibrary.wear.features.Analytics.logSplitTestSetInt(context, testName, value);
                }
            }
            return splitTests.getInt(testName, 0);
        }

        public static void logConversion(Context context, String conversionName) {
            if (VersionHelper.isAndroidWear2(context)) {
                SharedPreferences conversions = context.getSharedPreferences("Conversions", Context.MODE_PRIVATE);
                // Each conversion name is flagged after its first call, so repeat calls with the
                // same name log nothing.
                if (!conversions.getBoolean(conversionName, false)) {
                    conversions.edit().putBoolean(conversionName, true).commit();
                    SharedPreferences splitTests = getSplitTests(context);
                    Map<String, ?> valueMap = splitTests.getAll();
                    for (Map.Entry<String, ?> entry : valueMap.entrySet()) {
                        String testName = entry.getKey();
                        // The cast to Integer relies on setInt writing every split test with
                        // putInt.
                        int testValue = (Integer) entry.getValue();
                        // One event per stored test. For example, tests Color=1 and Size=0 with
                        // conversion Buy give "Conversion_Buy_B" under SplitTest_Color and
                        // "Conversion_Buy_A" under SplitTest_Size.
                        logConversionEvent(context, conversionName, testName, testValue);
                    }
                }
            }
            else {
                com.jalnetra.wearlibrary.wear.features.Analytics.logSplitTestConversion(context, conversionName);
            }
        }

        /**
         * Assigns a group the caller chooses instead of a random one, but it still takes effect
         * only if the test has no group yet.
         */
        public static void userInt(Context context, String testName, int value) {
            setInt(context, testName, value);
        }

        public static void userBoolean(Context context, String testName, boolean value) {
            setInt(context, testName, value ? 1 : 0);
        }

        /**
         * Draws an index with equal weight for each string (three strings get 1/3 each) and
         * returns the string at the stored index.
         */
        public static String testString(Context context, String testName, String... strings) {
            int i = setInt(context, testName, getRandomInt(getEqualDistribution(strings.length)));
            return strings[i];
        }

        /**
         * Group 0 means false, and any other stored index, such as 1 from a two-entry
         * distribution, means true.
         */
        public static boolean testBoolean(Context context, String testName, double... distribution) {
            int i = setInt(context, testName, getRandomInt(distribution));
            return i != 0;
        }

        public static boolean testBoolean(Context context, String testName) {
            int i = setInt(context, testName, getRandomInt(getEqualDistribution(2)));
            return i != 0;
        }

        public static int testInt(Context context, String testName, double... distribution) {
            return setInt(context, testName, getRandomInt(distribution));
        }


        private static void logConversionEvent(Context context, String conversionName, String testName, int groupValue) {
            Analytics.logEvent(context, "SplitTest_" + testName, "Conversion_" + conversionName + "_" + getGroupName(groupValue));
        }

        private static void logTestEvent(Context context, String testName, int groupValue) {
            Analytics.logEvent(context, "SplitTest_" + testName, "Group_" + getGroupName(groupValue));
        }

        /**
         * Maps group numbers to letters: 0 to "A", 1 to "B", 2 to "C".
         */
        private static String getGroupName(int testValue) {
            return Character.toString((char) ('A' + testValue));
        }

        private static SharedPreferences getSplitTests(Context context) {
            return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
        }

        /**
         * Adds up the weights until the running sum reaches a uniform draw in [0,1). Example:
         * {0.2, 0.8} with a draw of 0.5 gives a sum of 0.2, which is below, then 1.0, which
         * reaches it, so 1 is returned.
         */
        private static int getRandomInt(double... distribution) {
            double random = new Random().nextDouble();
            int i = 0;
            double sum = 0;
            while (i < distribution.length) {
                sum = sum + distribution[i];
                if (sum >= random) {
                    break;
                }
                ++i;
            }
            // If the weights add up to less than the draw, as with {0.3, 0.3} and 0.9, or if
            // rounding leaves the total just under 1, the loop runs past the end and the last
            // index is used. An empty array gives -1.
            if (i == distribution.length) {
                i = distribution.length - 1;
            }
            return i;
        }

        private static double[] getEqualDistribution(int count) {
            double[] dist = new double[count];
            for (int i = 0; i < dist.length; ++i) {
                dist[i] = 1.0 / count;
            }
            return dist;
        }
    }

    /**
     * Every logging entry point picks a backend first and then calls reportWatchPropertiesOnce.
     */
    public static void logEvent(Context context, String category, String event) {
        if (VersionHelper.isAndroidWear2(context)) {
            PlayServicesAnalytics.logEvent(context, category, event);
        } else {
            com.jalnetra.wearlibrary.wear.features.Analytics.logEvent(context, category, event);
        }
        reportWatchPropertiesOnce(context);
    }

    public static void logPageView(Context context, String category, String pageView) {
        if (VersionHelper.isAndroidWear2(context)) {
            PlayServicesAnalytics.logPageView(context, category, pageView);
        } else {
            com.jalnetra.wearlibrary.wear.features.Analytics.logPageView(context, category, pageView);
        }
        reportWatchPropertiesOnce(context);
    }

    public static void logScreenEvent(Context context, String category, String screenName) {
        if (VersionHelper.isAndroidWear2(context)) {
            PlayServicesAnalytics.logScreenEvent(context, category, screenName);
        } else {
            com.jalnetra.wearlibrary.wear.features.Analytics.logScreenEvent(context, category, screenName);
        }
        reportWatchPropertiesOnce(context);
    }

    public static void logUserTiming(Context context, String category, String variable, String label, long time) {
        if (VersionHelper.isAndroidWear2(context)) {
            PlayServicesAnalytics.logUserTiming(context, category, variable, label, time);
        } else {
            com.jalnetra.wearlibrary.wear.features.Analytics.logUserTiming(context, category, variable, label, time);
        }
        reportWatchPropertiesOnce(context);
    }

    /**
     * Has no branch for older versions and does not trigger the watch property report.
     */
    public static void logAppInstalledProperties(Context context) {
        if (VersionHelper.isAndroidWear2(context)) {
            PlayServicesAnalytics.logAppInstalledProperties(context);
        }
    }

    // Statics

    private static boolean reported;

    /**
     * The static reported flag limits this to once per process. It is set before any logging
     * because the logEvent calls below call back into this method and would otherwise recurse. The
     * preference key includes the version code, so the properties are sent once for each new app
     * version.
     */
    private static void reportWatchPropertiesOnce(Context context) {
        if (!reported) {
            reported = true;
            String prefName = "Reported" + getVersionCode(context);
            SharedPreferences prefs = context.getSharedPreferences("WatchAnalytics", Context.MODE_PRIVATE);
            if (!prefs.getBoolean(prefName, false)) {
                prefs.edit().putBoolean(prefName, true).commit();
                Analytics.logEvent(context, "Watch_Model", Build.MODEL);
                Analytics.logEvent(context, "Watch_Device", Build.DEVICE);
                Analytics.logEvent(context, "Watch_SDK", ""+Build.VERSION.SDK_INT);
                Analytics.logEvent(context, "Watch_Android_Codename", ""+Build.VERSION.CODENAME);


                try {
                    // Builds one space-separated summary: device, maker, model and SDK level, then
                    // width x height / density, then a tag for each feature the watch has. An
                    // exception while reading resources or features drops only this summary event.
                    String info = Build.DEVICE+" "+Build.MANUFACTURER+" "+Build.MODEL+" SDK"+Build.VERSION.SDK_INT+" ";
                    info = info + context.getResources().getDisplayMetrics().widthPixels +"x"+
                             context.getResources().getDisplayMetrics().heightPixels +"/"+
                             context.getResources().getDisplayMetrics().density+" ";

                    if (VibrationAndSound.hasSpeaker(context))
                        info += "Sound ";
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                        info += "Data ";
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
                        info += "GPS ";
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE))
                        info += "Pulse ";
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                        info += "Camera ";

                    Analytics.logEvent(context, "Watch_Info", info);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Returns 0 when the package is not found, so the key becomes "Reported0".
     */
    private static int getVersionCode(Context context) {
        int version = 0;
        try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) {}
        return version; }
}
