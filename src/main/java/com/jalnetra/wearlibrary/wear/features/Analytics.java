/*
 * Sends analytics and split-test records from the watch as messages over Connection, each kind on
 * its own message path. As a Connection.Protocol it only keeps the context given to init(); its
 * message and channel callbacks are empty, so it only sends. The event, screen and page-view
 * loggers also trigger a one-time report of the watch's model, device and SDK level. SplitTest
 * assigns each named test a variant once, stores it in shared preferences and reports that
 * assignment, so later calls return the same variant.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.Random;

public class Analytics implements Connection.Protocol {

    private static final String LOG_EVENT = "/analytics_log_event";
    private static final String LOG_SCREEN = "/analytics_log_screen";
    private static final String LOG_SPLIT_TEST = "/analytics_splittest";
    private static final String LOG_CONVERSION = "/analytics_conversion";
    private static final String LOG_PAGEVIEW = "/analytics_log_pageview";
    private static final String LOG_USER_TIMING = "/analytics_usertiming";

    private Context context;
    /**
     * Process-wide guard: once set, reportWatchPropertiesOnce() skips even the preference lookup
     * until the process restarts.
     */
    private static boolean reported;

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {

    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {

    }

    public static void logEvent(Context context, String category, String event) {
        // Category and event go out as the message payload through Connection's string form of
        // send.
        Connection.send(context, LOG_EVENT, category, event);
        reportWatchPropertiesOnce(context);
    }

    public static void logScreenEvent(Context context, String category, String title) {
        Connection.send(context, LOG_SCREEN, category, title);
        reportWatchPropertiesOnce(context);
    }

    public static void logPageView(Context context, String category, String pageView) {
        Connection.send(context, LOG_PAGEVIEW, category, pageView);
        reportWatchPropertiesOnce(context);
    }

    /**
     * Payload order is category, variable and label as UTF strings, then time as a long; the
     * receiving side has to read them in that order.
     */
    public static void logUserTiming(Context context, final String category, final String variable, final String label, final long time) {
        Connection.send(context, LOG_USER_TIMING, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(category);
                ds.writeUTF(variable);
                ds.writeUTF(label);
                ds.writeLong(time);
            }
        });
    }

    /**
     * Unlike SplitTest.setInt(), this sends the value on every call and stores nothing locally.
     */
    public static void logSplitTestSetInt(Context context, final String testName, final int value) {
        Connection.send(context, LOG_SPLIT_TEST, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(testName);
                ds.writeInt(value);
            }
        });
    }

    public static void logSplitTestConversion(Context context, String conversionName) {
        Connection.send(context, LOG_CONVERSION, conversionName);
    }

    private static void reportWatchPropertiesOnce(Context context) {
        // The flag is set before logEvent() is called below because logEvent() calls back into
        // this method. The set flag makes those nested calls return at once instead of recursing.
        if (!reported) {
            reported = true;
            // Keying on the version code reports the properties once per installed app version,
            // e.g. Reported12 and later Reported13. If the package lookup fails, the key is
            // Reported0.
            String key = "Reported" + getVersionCode(context);
            SharedPreferences prefs = context.getSharedPreferences("WatchAnalytics", Context.MODE_PRIVATE);
            if (!prefs.getBoolean(key, false)) {
                prefs.edit().putBoolean(key, true).commit();
                logEvent(context, "Watch_Model", Build.MODEL);
                logEvent(context, "Watch_Device", Build.DEVICE);
                logEvent(context, "Watch_SDK", "" + Build.VERSION.SDK_INT);
            }
        }
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static class SplitTest {

        public static String testString(Context context, String test, String... variants) {
            // Picks an index with equal weights, e.g. 1/3 each for three variants. It returns the
            // string at the stored index, which on later calls is the index picked the first time.
            return variants[setInt(context, test, getRandomInt(getEqualDistribution(variants.length)))];
        }

        public static boolean testBoolean(Context context, String test, double... distribution) {
            return setInt(context, test, getRandomInt(distribution)) != 0;
        }

        public static boolean testBoolean(Context context, String test) {
            return setInt(context, test, getRandomInt(getEqualDistribution(2))) != 0;
        }

        public static int testInt(Context context, String test, double... distribution) {
            return setInt(context, test, getRandomInt(distribution));
        }

        public static void userBoolean(Context context, String test, boolean variant) {
            setInt(context, test, variant ? 1 : 0);
        }

        public static void userInt(Context context, String test, int variant) {
            setInt(context, test, variant);
        }

        public static void logConversion(Context context, String test) {
            Connection.send(context, LOG_CONVERSION, test);
        }

        /**
         * Only the first value for a test is stored and reported. Later calls, even with a
         * different variant from userInt() or userBoolean(), leave it unchanged and return the
         * stored value.
         */
        private static int setInt(Context context, final String test, final int variant) {
            SharedPreferences prefs = getSplitTests(context);
            if (!prefs.contains(test)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(test, variant);
                editor.commit();
                Connection.send(context, LOG_SPLIT_TEST, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream ds) throws IOException {
                        ds.writeUTF(test);
                        ds.writeInt(variant);
                    }
                });
            }
            return prefs.getInt(test, 0);
        }

        private static SharedPreferences getSplitTests(Context context) {
            return context.getSharedPreferences("SplitTests", Context.MODE_PRIVATE);
        }

        private static int getRandomInt(double... distribution) {
            // Walks the cumulative weights and picks the first index whose running sum reaches the
            // random value. For {0.2, 0.8} and 0.5, the sum is 0.2 and then 1.0, so index 1 is
            // chosen.
            double value = new Random().nextDouble();
            int variant = 0;
            double sum = 0;
            for (; variant < distribution.length; variant++) {
                sum += distribution[variant];
                if (sum >= value) {
                    break;
                }
            }
            // If the weights sum to less than the random value, e.g. {0.3, 0.3} with 0.9, the loop
            // runs off the end and the last index is used.
            if (variant == distribution.length) {
                variant = distribution.length - 1;
            }
            return variant;
        }

        private static double[] getEqualDistribution(int count) {
            double[] distribution = new double[count];
            for (int i = 0; i < distribution.length; i++) {
                distribution[i] = 1 / (double) count;
            }
            return distribution;
        }
    }

}
