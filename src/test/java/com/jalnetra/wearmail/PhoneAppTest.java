/*
 * Robolectric tests of the phone companion app, covering start-up, the main screen's cards and
 * menu, licence changes, the shop and purchase results, the about and what's-new dialogs, requests
 * from the watch, push and alarm notifications, and settings. Before each test, the phone side of
 * the link is started alone and the install setup from LinkTestSupport is applied. Tests open
 * screens with buildActivity(...).setup() and then idle the main looper, so that work posted
 * during start-up has run before anything is asserted. The helpers walk view trees to collect
 * visible text or the first view of a type, and await polls the looper until a condition holds or
 * ten seconds pass. State carries between steps inside a test: the shadow's queue of started
 * activities is consumed by getNextStartedActivity, and the licence lives in LicenseState.
 */
package com.jalnetra.wearmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.android.vending.billing.PurchaseScreen;
import com.jalnetra.LinkTestSupport;
import com.jalnetra.common.gcm.GcmService;
import com.jalnetra.common.gcm.ShowNotificationActionData;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.features.PhoneIntents;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.util.PackageUpgradedBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone companion app: start, main screen, licence, shop, about, what's new, requests from the watch, push.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. Tests that also need the watch side call LinkTestSupport.startBoth
     * themselves.
     */
    @Before
    public void startPhoneHalf() {
        LinkTestSupport.startPhoneAlone();
        LinkTestSupport.installFromPlayStore();
    }

    /**
     * setup() drives the activity through create, start and resume. The idle that follows runs
     * callbacks the screen posted to the main looper, such as card updates, before callers read
     * the views.
     */
    private PhoneActivity openMainScreen() {
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String subtitle(PhoneActivity activity) {
        // The call throws if the toolbar has no subtitle; every caller expects one of the licence
        // labels, such as "Free version".
        return ((Toolbar) activity.findViewById(R.id.appToolbar)).getSubtitle().toString();
    }

    private static android.view.MenuItem menuItem(PhoneActivity activity, int id) {
        // Idles first so that a menu refresh queued by a licence change is applied before the
        // item's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.appToolbar)).getMenu().findItem(id);
    }

    /** Runs the main looper until the condition holds (background billing threads post back to it). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds of wall-clock time. If the condition is already true, the
        // method returns without sleeping or idling. Otherwise each round fails once the deadline
        // has passed, sleeps 20 ms so background threads can post their results, and then idles
        // the looper to run those posts.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first in child order. Only TextViews whose whole ancestor chain is visible (isShown)
     * are collected, and the collected list is passed back in and returned.
     */
    private static List<TextView> texts(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static String allText(View view) {
        StringBuilder sb = new StringBuilder();
        // One line per TextView. A contains check therefore matches text within a single view; a
        // phrase split across two views has a newline in it and will not match.
        for (TextView tv : texts(view, new ArrayList<TextView>())) {
            sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Pre-order search: it returns the root itself if it matches, otherwise the first match among
     * its descendants, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void appStartsAndMainScreenShowsSubtitleCardsAndAccountList() {
        assertTrue(app instanceof PhoneApplication);
        assertNotNull(InAppShop.getInstance());

        PhoneActivity activity = openMainScreen();

        assertEquals("Free version", subtitle(activity));
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.appCardContainer);
        // On a free licence with no watch app installed, the container holds three cards. Their
        // combined text must include both the missing-app message and the free banner.
        assertEquals(3, cards.getChildCount());
        String text = allText(cards);
        assertTrue(text, text.contains("The Android Wear app is not installed"));
        assertTrue(text, text.contains(app.getString(R.string.banner_free)));
        // the other apps of the family, as icons
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.appAppsCardSummaryList)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appVersionCardButton).getVisibility());
        // Clicking expand fills the version card's summary with the feature list that the next
        // assertion reads.
        activity.findViewById(R.id.appVersionCardExpand).performClick();
        String features = ((TextView) activity.findViewById(R.id.appVersionCardSummary)).getText().toString();
        assertTrue(features, features.contains("Accounts: Gmail and any IMAP/SMTP account"));
        ListView accounts = (ListView) activity.findViewById(R.id.phoneList);
        // Only the presence of an adapter is checked, not any accounts.
        assertNotNull(accounts.getAdapter());
    }

    @Test
    public void paidLicenceChangesSubtitleAndCardsOfTheOpenScreen() {
        PhoneActivity activity = openMainScreen();
        assertEquals("Free version", subtitle(activity));
        assertTrue(menuItem(activity, R.id.mainMenuPurchase).isVisible());
        assertFalse(menuItem(activity, R.id.mainMenuBundlePurchase).isVisible());

        // only test code sets the licence; in the app only a verified purchase does
        LicenseState.updateLicenseState(app, true, false, false, false);
        // Idling delivers the licence change to the already open screen. Without it, the subtitle
        // and menu would still show the free state.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Full version", subtitle(activity));
        assertFalse(menuItem(activity, R.id.mainMenuPurchase).isVisible());
        assertTrue(menuItem(activity, R.id.mainMenuBundlePurchase).isVisible());
        // Once the version is full, the version card's buy button is gone and the apps card shows
        // the full-version banner.
        assertEquals(View.GONE, activity.findViewById(R.id.appVersionCardButton).getVisibility());
        assertEquals(app.getString(R.string.banner_full), ((TextView) activity.findViewById(R.id.appAppsCardTitle)).getText().toString());

        // Setting the third flag makes the user a bundle owner. The subtitle is checked with no
        // idle, so this update must reach the toolbar without waiting for queued looper work.
        LicenseState.updateLicenseState(app, true, false, true, false);
        assertEquals("All apps bundle", subtitle(activity));
        // the version card is hidden for bundle owners
        assertFalse(activity.findViewById(R.id.appVersionCardTitle).isShown());
    }

    @Test
    public void buyFromTheMenuReachesTheStoresPurchaseScreenAndTheAppStaysFree() throws Exception {
        PhoneActivity activity = openMainScreen();

        shadowOf(activity).clickMenuItem(R.id.mainMenuPurchase);
        // The idle lets the dialog fragment's transaction commit, so findFragmentByTag("shop") can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment shop = (DialogFragment) activity.getFragmentManager().findFragmentByTag("shop");
        final ViewGroup entries = (ViewGroup) shop.getDialog().findViewById(R.id.shopPopupEntries);
        // Rows are filled in after a background billing query posts back. The wait ends only when
        // the first row has its price view, so the text below is complete.
        await(() -> entries.getChildCount() > 0 && entries.getChildAt(0).findViewById(R.id.shopPopupEntryPrice) != null);
        String text = allText(entries);
        assertTrue(text, text.contains("Full version") && text.contains("All apps bundle") && text.contains("$1.99"));

        // Buy: the store's buy intent opens its purchase screen, which answers "not bought"
        entries.getChildAt(0).findViewById(R.id.shopPopupEntryButton).performClick();
        // Clicking buy makes the activity launch the store's intent sender for a result. The wait
        // polls until that request is recorded.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseScreen.class.getName(), screen.getComponent().getClassName());
        // The purchase screen is built from the intent that was started, and its result is handed
        // back to onActivityResult by hand, using the request code the activity itself used.
        PurchaseScreen store = Robolectric.buildActivity(PurchaseScreen.class, screen).setup().get();
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LicenseState.isFullVersion(app));

        // nor does a purchase whose signature cannot be verified (this build has no key)
        Intent result = new Intent();
        // Response code 0 and purchase state 0 make the purchase look complete, so only signature
        // verification is left to reject it.
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("purchaseState", 0).put("productId", "full_unlock_key")
                .put("packageName", app.getPackageName()).put("purchaseTime", 1L).put("purchaseToken", "token-a")
                .put("developerPayload", "x").toString());
        result.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(requestCode, android.app.Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        // Both the stored licence and the open screen's subtitle stay on the free version.
        assertFalse(LicenseState.isFullVersion(app));
        assertEquals("Free version", subtitle(activity));
    }

    @Test
    public void aboutDialogShowsAppNameAndYear() {
        // The controller is kept so that the same screen can be recreated later in this test.
        ActivityController<PhoneActivity> screen = Robolectric.buildActivity(PhoneActivity.class).setup();
        PhoneActivity activity = screen.get();

        shadowOf(activity).clickMenuItem(R.id.mainMenuAbout);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("about");
        // The about text is HTML loaded into a WebView inside the dialog's window. The shadow
        // returns the last data passed to loadDataWithBaseURL.
        WebView webView = find(about.getDialog().getWindow().getDecorView(), WebView.class);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Mail for Wear</h2>"));
        // The year placeholder must already be replaced before the HTML is loaded.
        assertFalse(html, html.contains("$currentyear"));

        // a rotation re-creates the screen; the dialog's content went with the old one, so it closes
        activity = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup on the recreated screen shows the dialog was not restored.
        assertNull(activity.getFragmentManager().findFragmentByTag("about"));
    }


    @Test
    public void upgradeBroadcastPostsWhatsNewNotificationOnceTheUserIsPresent() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the keyguard locked, the upgrade broadcast must post nothing yet.
        shadowOf(keyguard).setKeyguardLocked(true);

        // setClass makes the broadcast explicit, so it reaches this receiver directly.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, PackageUpgradedBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        shadowOf(keyguard).setKeyguardLocked(false);
        // Unlocking and sending USER_PRESENT is what posts the what's-new notification, which is
        // then fetched by its fixed id.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications).getNotification(73453);
        assertEquals("Mail for Wear has been updated", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent carries the request to show what's new: a screen built from it opens
        // the "whatsnew" dialog.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PhoneActivity.class.getName(), open.getComponent().getClassName());
        PhoneActivity reopened = Robolectric.buildActivity(PhoneActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reopened.getFragmentManager().findFragmentByTag("whatsnew"));
    }

    @Test
    public void watchRequestOpensTheShopOnThePhone() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The message body is the class name written as UTF, then the extras map serialized as an
        // object. The stream is closed before its bytes are taken.
        out.writeUTF(PhoneActivity.class.getName());
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("EXTRA_SHOW_SHOP", "watch");
        out.writeObject(extras);
        out.close();

        // The watch's node id and the path are passed along with the stream, and this message
        // should lead straight to an activity start.
        Connection.get(app, PhoneIntents.class).onMessageReceived("watch", "/intent_open_activity",
                new Connection.MessageInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("watch", started.getStringExtra("EXTRA_SHOW_SHOP"));
        // The start does not come from an activity, so Android requires FLAG_ACTIVITY_NEW_TASK,
        // and the test checks that the bit is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aRecreatedMainScreenDoesNotRepeatTheRequestItWasOpenedFor() {
        Intent request = new Intent(app, PhoneActivity.class).putExtra("EXTRA_ACCOUNT_SETTINGS", "me@example.com");
        ActivityController<PhoneActivity> screen = Robolectric.buildActivity(PhoneActivity.class, request).setup();
        // The first screen's request opens account settings, and this check consumes that start
        // from the queue.
        assertEquals(AccountSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Recreating gives the new instance the same intent. Because the queue was drained above,
        // any repeated start would show up in the check below.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushMessageShowsItsNotification() {
        final List<ShowNotificationActionData> received = new ArrayList<>();
        // Each push action's data is added to received, so index 0 is the first push handled.
        GcmService.init(app, received::add);
        Intent push = new Intent(GcmService.ACTION_RECEIVE);
        push.putExtra("action", "show_notification");
        push.putExtra("title", "New version");
        push.putExtra("text", "Mail for Wear 2 is out");
        // Creating the service and calling startCommand (flags 0, start id 1) delivers the push
        // intent as if it were a received message.
        Robolectric.buildService(GcmService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(GcmService.NOTIFICATION_ID);
        assertEquals("New version", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mail for Wear 2 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New version", received.get(0).title);
        // Tapping the push notification opens the main screen.
        assertEquals(PhoneActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private void installAndroidWear() {
        // Registers a package record with the shadow package manager, so the app finds the watch
        // companion package installed.
        PackageInfo wearApp = new PackageInfo();
        wearApp.packageName = "com.google.android.wearable.app";
        wearApp.versionCode = 702113877;
        wearApp.applicationInfo = new ApplicationInfo();
        wearApp.applicationInfo.packageName = wearApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(wearApp);
    }

    @Test
    public void statusCardShowsConnectedOnceTheWatchAppAnswers() {
        installAndroidWear();
        // Both halves of the link run, so the status card can change once the watch app answers.
        // waitFor polls until that text appears.
        LinkTestSupport.startBoth();

        PhoneActivity activity = openMainScreen();
        final ViewGroup cards = (ViewGroup) activity.findViewById(R.id.appCardContainer);
        LinkTestSupport.waitFor(() -> allText(cards).contains("Connected to Mail on your watch."));
    }

    @Test
    public void reopenedMainScreenWaitsTheWholeInstallTimeAgain() {
        installAndroidWear();
        PhoneActivity first = openMainScreen();
        // Three minutes of looper time is enough for the first screen to give up and report the
        // app as not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(allText(first.findViewById(R.id.appCardContainer)).contains("could not be found on your watch"));

        PhoneActivity again = openMainScreen();
        // A new screen after only five seconds is back to "being installed", so each screen starts
        // its own install wait rather than reusing the earlier result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(allText(again.findViewById(R.id.appCardContainer)).contains("being installed on your watch"));
    }

    @Test
    public void saleNotificationIsScheduledForTheEndOfTheFirstHour() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first start time is read from preferences (0 if absent). The alarm must fire 60 * 60
        // * 1000 = 3,600,000 ms later.
        long firstStart = app.getSharedPreferences("FirstStartTime", Context.MODE_PRIVATE).getLong("FirstStartTime", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(firstStart + 60 * 60 * 1000, alarm.triggerAtTime);

        // Sends the alarm's saved broadcast intent directly, standing in for the alarm firing, and
        // idles so the receiver posts the notification.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(654806648);
        assertEquals("Mail for Wear", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.fifty_percent_off_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        // The extra value "notification" marks where the shop request came from; the watch request
        // test uses "watch".
        assertEquals("notification", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("EXTRA_SHOW_SHOP"));
    }

    @Test
    public void menuOpensGeneralSettings() {
        PhoneActivity activity = openMainScreen();
        shadowOf(activity).clickMenuItem(R.id.mainMenuGeneralSettings);
        // The menu click starts the settings activity, which is then built from that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals("General settings", ((Toolbar) settings.findViewById(R.id.settingsToolbar)).getTitle().toString());
        // The settings screen must show the what's-new option among its visible texts.
        assertTrue(allText(settings.getWindow().getDecorView()).contains("What's new after updates"));
    }

    @Test
    public void whatsNewWithNewAppsShowsOnlyOnTheFirstStartOfAVersion() {
        PhoneActivity first = openMainScreen();
        // the start's authorization check runs off the main thread and shows the dialog after it
        LinkTestSupport.waitFor(() -> first.getFragmentManager().findFragmentByTag("whatsnew") != null);
        DialogFragment whatsNew = (DialogFragment) first.getFragmentManager().findFragmentByTag("whatsnew");
        ListView rows = find(whatsNew.getDialog().getWindow().getDecorView(), ListView.class);
        // this app's changes, then the seven other apps of the family (none installed here)
        assertEquals(8, rows.getAdapter().getCount());
        whatsNew.dismiss();

        PhoneActivity second = openMainScreen();
        // without the dialog the check goes straight on to the account chooser (no accounts yet)
        LinkTestSupport.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(null, second.getFragmentManager().findFragmentByTag("whatsnew"));
    }

}
