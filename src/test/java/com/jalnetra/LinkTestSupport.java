package com.jalnetra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.wear.connection.CompanionApp;
import com.jalnetra.wearmail.MailApiBase;
import com.jalnetra.wearmail.PhoneActivity;
import com.jalnetra.wearmail.PhoneApplication;
import com.jalnetra.wearmail.R;
import com.jalnetra.wearmail.WatchApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the phone and the watch half in one Robolectric process, linked by the Wearable data-layer
 * stand-in. {@link #startBoth()} starts the half that is Robolectric's application (PhoneApplication, or
 * WatchApplication with {@code @Config(application = WatchApplication.class)}), whose screens run on its
 * storage, and the other half beside it with storage of its own: its preferences, files and cache are
 * kept under "watch_" or "phone_" names, so each half reads only what the link brought it.
 * Robolectric keeps static fields between tests, so the start methods first drop the link state
 * (both Connections, the data layer's nodes) an earlier test left behind.
 */
public final class LinkTestSupport {
    private static Application phone;

    private LinkTestSupport() {
    }

    /** Starts the phone half's link again on the current application, with no watch half in the process. */
    public static Application startPhoneAlone() {
        phone = RuntimeEnvironment.getApplication();
        resetLink();
        com.jalnetra.wearlibrary.phone.connection.Connection.addApi(phone);
        MailApiBase.init(phone);
        return phone;
    }

    /** Starts both halves again: the one that is the current application, and the other beside it. */
    public static WatchApplication startBoth() {
        final Application app = RuntimeEnvironment.getApplication();
        if (!(app instanceof WatchApplication)) {
            startPhoneAlone();
            return beside(new WatchApplication() {
                @Override
                public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
                    app.registerActivityLifecycleCallbacks(callback);
                }
            }, "watch_");
        }
        resetLink();
        // as after an install from the Play store; the phone half makes its shop when it starts
        installStore();
        phone = beside(new PhoneApplication() {
            @Override
            public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
                app.registerActivityLifecycleCallbacks(callback);
            }
        }, "phone_");
        app.onCreate();
        return (WatchApplication) app;
    }

    /** The phone half that the last start began. */
    public static Application phone() {
        return phone;
    }

    /** Starts a half beside Robolectric's application, on storage under the given prefix. */
    private static <A extends Application> A beside(A half, String prefix) {
        try {
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(half, new Storage(RuntimeEnvironment.getApplication(), half, prefix));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        half.onCreate();
        return half;
    }

    /**
     * What installing the phone app from the Play store leaves on the device: the store, whose billing
     * service is the stand-in in stubs, and the manifest's install-time permissions granted (the runtime
     * ones, accounts, contacts and microphone, stay for the user to grant). The shop binds to the store
     * when it is made, so it is made again. {@link #startBoth()} does this for a phone half started
     * beside WatchApplication.
     */
    public static void installFromPlayStore() {
        installStore();
        Application phone = RuntimeEnvironment.getApplication();
        InAppShop.init(phone, R.drawable.ic_launcher_wear, R.string.app_name, PhoneActivity.getShowShopPendingIntent(phone, "notification"));
    }

    private static void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = store.packageName;
        billing.serviceInfo.name = "BillingService";
        billing.serviceInfo.applicationInfo = store.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.packageName), billing);
        shadowOf(app).grantPermissions("com.android.vending.BILLING", Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
    }

    /**
     * For tests run with {@code @Config(application = WatchApplication.class)}: starts the watch half
     * again on that application, with no phone half in the process.
     */
    public static WatchApplication startWatchAlone() {
        WatchApplication watch = (WatchApplication) RuntimeEnvironment.getApplication();
        resetLink();
        watch.onCreate();
        return watch;
    }

    /**
     * Runs the main looper until the condition holds (30 s at most). Its clock moves on as real time
     * passes, so delays and timeouts in the code keep their meaning while background threads work.
     */
    public static void waitFor(BooleanSupplier condition) {
        long start = System.nanoTime();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.nanoTime();
            if (now - start > 30_000_000_000L) {
                throw new AssertionError("condition not met within 30 s");
            }
            step(Math.max(1, (now - last) / 1_000_000));
            last = now;
        }
    }

    /** Moves the main looper's clock on by the given time in 20 ms steps, running what falls due. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            step(20);
        }
    }

    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void resetLink() {
        try {
            for (Class<?> c : new Class<?>[]{com.jalnetra.wearlibrary.phone.connection.Connection.class,
                    com.jalnetra.wearlibrary.wear.connection.Connection.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Class<?> dataLayer = Class.forName("com.google.android.gms.wearable.DataLayer");
            Field layer = dataLayer.getDeclaredField("INSTANCE");
            layer.setAccessible(true);
            Field peers = dataLayer.getDeclaredField("peers");
            peers.setAccessible(true);
            ((Map<?, ?>) peers.get(layer.get(null))).clear();
            Field connected = CompanionApp.class.getDeclaredField("hasEverConnected");
            connected.setAccessible(true);
            connected.set(null, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The storage of the half beside Robolectric's application, inside the shared process. */
    private static final class Storage extends ContextWrapper {
        private final Application half;
        private final String prefix;

        Storage(Context base, Application half, String prefix) {
            super(base);
            this.half = half;
            this.prefix = prefix;
        }

        @Override
        public Context getApplicationContext() {
            return half;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(prefix + name, mode);
        }

        @Override
        public File getFilesDir() {
            File dir = new File(super.getFilesDir(), prefix + "files");
            dir.mkdirs();
            return dir;
        }

        @Override
        public File getCacheDir() {
            File dir = new File(super.getCacheDir(), prefix + "cache");
            dir.mkdirs();
            return dir;
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            return new FileInputStream(new File(getFilesDir(), name));
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            return new FileOutputStream(new File(getFilesDir(), name), (mode & Context.MODE_APPEND) != 0);
        }
    }
}
