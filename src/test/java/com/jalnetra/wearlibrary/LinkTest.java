package com.jalnetra.wearlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.WearActions;
import com.jalnetra.wearmail.AccountSettings;
import com.jalnetra.wearmail.MailAccountsActivity;
import com.jalnetra.wearmail.MailApi;
import com.jalnetra.wearmail.PhoneActivity;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The phone and the watch half in one process, talking over the data-layer stand-in (issue 4).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    public static class PingAction implements Serializable {
        public String text;
    }

    public static class BigAction implements Serializable {
        public byte[] data;
    }

    /** Records what a phone action reports back to the watch. */
    private static class Outcome implements PhoneActions.PhoneActionCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onTimeout() {
            events.add("timeout");
        }

        @Override
        public void onFail(String reason) {
            events.add("fail:" + reason);
        }
    }

    @Test
    public void bigPhoneActionReachesTheWatchOverAChannel() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        final List<byte[]> received = new ArrayList<>();
        WearActions.register(watch, BigAction.class, new com.jalnetra.wearlibrary.wear.util.ExecutionQueue(),
                new WearActions.WearActionExecutor<BigAction>() {
                    @Override
                    public void execute(String node, BigAction action) {
                        synchronized (received) {
                            received.add(action.data);
                        }
                    }
                });
        BigAction action = new BigAction();
        action.data = new byte[300 * 1024];
        new Random(4).nextBytes(action.data);

        com.jalnetra.wearlibrary.phone.features.WearActions.execute(phone, action);
        LinkTestSupport.waitFor(() -> {
            synchronized (received) {
                return !received.isEmpty();
            }
        });

        assertArrayEquals(action.data, received.get(0));
    }

    @Test
    public void failingPhoneActionReportsTheFailure() {
        LinkTestSupport.startBoth();
        Outcome outcome = new Outcome();

        MailApi.getInstance().starThread("nobody@example.org", "thread", "message", outcome);
        LinkTestSupport.waitFor(() -> !outcome.events.isEmpty());

        assertEquals(1, outcome.events.size());
        assertTrue(outcome.events.get(0), outcome.events.get(0).startsWith("fail:"));
    }

    @Test
    public void phoneSettingsReachTheWatchPreferences() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        String file = AccountSettings.getPreferencesFileName("me@example.org");
        phone.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("signature", "Sent from the phone").commit();

        AccountSettings.registerForSync(watch, "me@example.org");
        LinkTestSupport.waitFor(() -> "Sent from the phone".equals(
                watch.getSharedPreferences(file, Context.MODE_PRIVATE).getString("signature", null)));

        phone.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean("notify", false).commit();
        com.jalnetra.wearlibrary.phone.connection.Connection.get(phone, ApplicationSettings.class).onChangePreferences(file, "notify");
        LinkTestSupport.waitFor(() -> watch.getSharedPreferences(file, Context.MODE_PRIVATE).contains("notify"));

        assertFalse(watch.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean("notify", true));
        assertFalse(phone.getSharedPreferences(file, Context.MODE_PRIVATE) == watch.getSharedPreferences(file, Context.MODE_PRIVATE));
    }

    @Test
    public void phoneConnectivityReachesTheWatch() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        ConnectivityManager cm = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final List<Boolean> wifi = new ArrayList<>();

        ConnectivityStatus.checkConnectivity(watch, new ConnectivityStatus.ConnectivityCallback() {
            @Override
            public void onConnectivityChanged() {
                wifi.add(ConnectivityStatus.hasPhoneWifi(watch));
            }
        });
        LinkTestSupport.waitFor(() -> !wifi.isEmpty());

        assertEquals(List.of(true), wifi);
    }

    @Test
    public void licenceStateReachesTheWatch() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        watch.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", true).commit();

        // the watch asks when it reaches the phone, which holds no licence
        LinkTestSupport.waitFor(() -> !LicenseState.isFullVersion(watch));

        com.jalnetra.wearlibrary.phone.features.LicenseState.updateLicenseState(phone, true, false, false, false);
        LinkTestSupport.waitFor(() -> LicenseState.isFullVersion(watch));
    }

    @Test
    @Config(application = WatchApplication.class)
    public void openShopFromTheWatchOpensThePhoneScreenAndTheWatchKeepsItsOwn() {
        WatchApplication watch = LinkTestSupport.startBoth();

        com.jalnetra.wearlibrary.wear.features.PhoneIntents.openCompanionAppShop(watch, "watch");
        LinkTestSupport.waitFor(() -> shadowOf(watch).peekNextStartedActivity() != null);

        Intent started = shadowOf(watch).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("watch", started.getStringExtra("EXTRA_SHOW_SHOP"));
        // the shop it shows lists the store's products with their prices
        PhoneActivity screen = Robolectric.buildActivity(PhoneActivity.class, started).setup().get();
        LinkTestSupport.waitFor(() -> screen.getFragmentManager().findFragmentByTag("shop") != null);
        ViewGroup entries = (ViewGroup) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("shop")).getDialog().findViewById(R.id.shopPopupEntries);
        LinkTestSupport.waitFor(() -> entries.getChildCount() > 0 && entries.getChildAt(0).findViewById(R.id.shopPopupEntryPrice) != null);
        assertEquals("$1.99", ((TextView) entries.getChildAt(0).findViewById(R.id.shopPopupEntryPrice)).getText().toString());
        // the unread-mails complication opens the watch's own launcher
        assertEquals(MailAccountsActivity.class.getName(), ComplicationsData.getTapActionIntent(watch,
                MailApi.UNREAD_MAILS_COMPLICATION).getComponent().getClassName());
    }

    @Test
    @Config(application = WatchApplication.class)
    public void watchAloneFindsNoPhone() {
        WatchApplication watch = LinkTestSupport.startWatchAlone();
        final List<Boolean> connected = new ArrayList<>();
        Outcome outcome = new Outcome();

        Connection.checkConnection(watch, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                connected.add(isConnected);
            }
        });
        PhoneActions.execute(watch, new PingAction(), 2000, outcome);
        LinkTestSupport.waitFor(() -> !connected.isEmpty() && !outcome.events.isEmpty());

        assertEquals(List.of(false), connected);
        assertEquals(List.of("timeout"), outcome.events);
    }
}
