/*
 * Tests the watch library's screens and views on a small round hdpi screen. The screens are text
 * input, time picker, vibration recording and choosing, confirm, companion install, share and
 * pick. The views are the searchable list, the action drawer, swipe-to-dismiss, ambient mode,
 * hyper text and the calendar. Each test starts an activity, drains the main looper, and drives it
 * by finding views by text or class, clicking them or dispatching touch events. It then asserts on
 * finishing, result codes and intents, started intents and toasts. Delays are tested by moving the
 * paused looper's clock forward with idleFor, so a 2 s countdown passes instantly. When a screen
 * starts another activity, the test answers it with receiveResult.
 */
package com.jalnetra.wearlibrary.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.CompanionAppInstallActivity;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.PickActivity;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.activities.TextInputActivity;
import com.jalnetra.wearlibrary.wear.activities.TimePickerActivity;
import com.jalnetra.wearlibrary.wear.activities.VibratePreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.VibrateRecordActivity;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.connection.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.CalendarViewActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.SearchableListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The watch library's screens (W13) and its list, form and drawer views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class, qualifiers = "w227dp-h227dp-round-hdpi")
public class WearUiTest {

    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup runs create, start and resume; the idle after it runs anything those steps posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs only the tasks already due, without moving the clock, so delayed work stays pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due on the way.
     * For example, 2100 is past a 2000 ms delay.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Same depth-first search as in the keyboard tests: the first shown TextView with exactly this
     * text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * This variant fails the test, with the missing text as the message, instead of returning
     * null. It also returns the view so the test can click it.
     */
    private static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        return view;
    }

    /**
     * Returns the root if it matches, otherwise the first match found depth-first, or null.
     */
    private static <V> V findByClass(View view, Class<V> viewClass) {
        if (viewClass.isInstance(view))
            return viewClass.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findByClass(((ViewGroup) view).getChildAt(i), viewClass);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A form button is the round button above its label.
     */
    private static void clickButton(Activity activity, String label) {
        // Depends on the form button's nesting: the label's parent holds, as its first child, a
        // group whose first child takes the click. Changing that layout breaks every test that
        // calls this.
        View text = find(activity, label);
        ViewGroup button = (ViewGroup) text.getParent();
        ((ViewGroup) button.getChildAt(0)).getChildAt(0).performClick();
        idle();
    }

    /**
     * WearListView.class is a raw type, so the result has to be cast to the Object-typed list
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static WearListView<Object> list(Activity activity) {
        return findByClass(activity.getWindow().getDecorView(), WearListView.class);
    }

    private static void clickListItem(Activity activity, Object item) {
        WearListView<Object> list = list(activity);
        // List positions count header views before the items. For example, an item at index 2
        // below one header is at position 3.
        int position = list.getItems().indexOf(item) + list.getHeaderViewsCount();
        // No row view is passed. The click is matched to its item by position alone.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void textInputReturnsTheTextAfterTheDelayUnlessCancelled() {
        Intent intent = new Intent().putExtra("EXTRA_HINT", "Subject").putExtra("EXTRA_BUTTON", "Send")
                .putExtra("EXTRA_BUTTON_DELAY", "Sending…");
        TextInputActivity activity = start(TextInputActivity.class, intent);
        EditText field = findByClass(activity.getWindow().getDecorView(), EditText.class);
        assertEquals("Subject", field.getHint().toString());
        // The text is set directly instead of typed, because this test is about the button's
        // countdown and not the keyboard.
        field.setText("Lunch at noon");

        // the first tap starts the countdown, a second one cancels it
        clickButton(activity, "Send");
        // While counting down, the button's label changes to the delay text, so that label is what
        // the cancel tap below finds.
        find(activity, "Sending…");
        clickButton(activity, "Sending…");
        // The screen is still open 3 s after the cancel, so the cancel stopped the countdown.
        idleFor(3000);
        assertFalse(activity.isFinishing());

        clickButton(activity, "Send");
        // The second countdown finishes within 2100 ms and returns the field's text with
        // RESULT_OK.
        idleFor(2100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Lunch at noon", shadowOf(activity).getResultIntent().getStringExtra(TextInputActivity.EXTRA_TEXT));
    }

    @Test
    public void timePickerReturnsTheChosenTimeOnTheSameDay() {
        // GregorianCalendar months count from 0, so 11 is December. The start is 9:12 on the 24th.
        Intent intent = new Intent().putExtra(TimePickerActivity.EXTRA_DATE, new GregorianCalendar(2026, 11, 24, 9, 12));
        TimePickerActivity activity = start(TimePickerActivity.class, intent);
        find(activity, "10").performClick();
        idle();
        // The hour is picked first, then the minute. The screen does not close immediately after
        // the minute.
        find(activity, "30").performClick();
        idle();
        assertFalse(activity.isFinishing());
        // The result is ready about a second after the last pick.
        idleFor(1100);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        GregorianCalendar result = (GregorianCalendar) shadowOf(activity).getResultIntent().getSerializableExtra(TimePickerActivity.EXTRA_DATE);
        // Only the hour and minute change, so 9:12 becomes 10:30 on the same day.
        assertEquals(new GregorianCalendar(2026, 11, 24, 10, 30).getTime(), result.getTime());
    }

    private static void touch(View view, int action) {
        // Sends one event at (10, 10) with identical down and event times, so only the action
        // matters.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void vibrateRecordSavesThePatternOnlyInTheFullVersion() {
        VibrateRecordActivity activity = start(VibrateRecordActivity.class, new Intent());
        View pad = findByClass(activity.getWindow().getDecorView(), FormImageView.class);
        // hold, pause, hold; the pattern ends 3 s after the last release
        touch(pad, MotionEvent.ACTION_DOWN);
        // Down at 0, up at 300, down at 500, up at 900. The 3100 ms wait then passes the 3 s end
        // of recording.
        idleFor(300);
        touch(pad, MotionEvent.ACTION_UP);
        idleFor(200);
        touch(pad, MotionEvent.ACTION_DOWN);
        idleFor(400);
        touch(pad, MotionEvent.ACTION_UP);
        idleFor(3100);

        clickButton(activity, activity.getString(R.string.vibrate_save));
        // The first save happens without a license, so the screen stays open.
        assertFalse("unpaid: the shop opens on the phone instead", activity.isFinishing());

        // commit writes synchronously, so the next save already sees the license.
        activity.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", true).commit();
        clickButton(activity, activity.getString(R.string.vibrate_save));
        assertTrue(activity.isFinishing());
        // on, off, on durations in ms after a leading 0 (measured on the wall clock)
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra(VibrateRecordActivity.EXTRA_PATTERN).matches("0,\\d+,\\d+,\\d+"));
    }

    @Test
    public void vibratePreferenceListsPatternsAndReturnsTheChosenOne() {
        Intent intent = new Intent().putExtra(VibratePreferenceActivity.EXTRA_KEY, "vibrate_account")
                .putExtra(VibratePreferenceActivity.EXTRA_PATTERN, "default");
        VibratePreferenceActivity activity = start(VibratePreferenceActivity.class, intent);
        // The list items are the raw preference values from pref_vibrate_values. They are shown
        // with readable labels such as "Default" and "Short".
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.pref_vibrate_values)), list(activity).getItems());
        find(activity, "Default");
        find(activity, "Short");

        // Clicking a value returns it at once, together with the key passed in.
        clickListItem(activity, "0,200,150,200");
        assertTrue(activity.isFinishing());
        assertEquals("vibrate_account", shadowOf(activity).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_KEY));
        assertEquals("0,200,150,200", shadowOf(activity).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_PATTERN));
    }

    @Test
    public void vibratePreferenceReturnsARecordedPattern() {
        Intent intent = new Intent().putExtra(VibratePreferenceActivity.EXTRA_KEY, "vibrate_sender")
                .putExtra(VibratePreferenceActivity.EXTRA_PATTERN, "off");
        VibratePreferenceActivity activity = start(VibratePreferenceActivity.class, intent);
        // The "record" item does not return a value. It starts the recording screen for a result
        // instead.
        clickListItem(activity, "record");
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VibrateRecordActivity.class.getName(), record.getComponent().getClassName());

        // A recorded pattern is handed straight back as the chosen one, under the same key.
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra(VibrateRecordActivity.EXTRA_PATTERN, "0,100,50,100"));
        assertTrue(activity.isFinishing());
        assertEquals("vibrate_sender", shadowOf(activity).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_KEY));
        assertEquals("0,100,50,100", shadowOf(activity).getResultIntent().getStringExtra(VibratePreferenceActivity.EXTRA_PATTERN));
    }

    @Test
    public void confirmReturnsOkOrCancelled() {
        Intent intent = new Intent().putExtra("EXTRA_DESCRIPTION", "Sharing needs the phone app.").putExtra("EXTRA_QUESTION", "Install it?");
        ConfirmActivity activity = start(ConfirmActivity.class, intent);
        find(activity, "Sharing needs the phone app.");
        find(activity, "Install it?");
        // OK sets RESULT_OK. A fresh instance is then started to try cancel, which finishes with
        // RESULT_CANCELED.
        clickButton(activity, activity.getString(android.R.string.ok));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = start(ConfirmActivity.class, intent);
        clickButton(activity, activity.getString(android.R.string.cancel));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void searchableListShowsOnlyResultsOfTheCurrentFilter() {
        // A bare base activity hosts the layout under test.
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        SearchableListActivityLayout layout = new SearchableListActivityLayout(activity);
        activity.setContentView(layout);
        final List<String> clicked = new ArrayList<>();
        final List<String> filters = new ArrayList<>();
        // The listener only records the items clicked and the filter changes so the test can
        // assert on them.
        layout.setOnUserInteractionListener(new SearchableListActivityLayout.OnUserInteractionListener<String>() {
            @Override
            public void onItemClicked(String item) {
                clicked.add(item);
            }

            @Override
            public void onItemLongClicked(String item) {
            }

            @Override
            public void onSearchFilterChanged(String filter) {
                filters.add(filter);
            }

            @Override
            public void onSearchFilterEntered(String filter) {
            }
        });
        layout.setSearchEnabled(true);
        layout.setListItems(null, Arrays.asList("Anna", "Bob"));
        idle();

        EditText search = findByClass(layout, EditText.class);
        // Editing the search field reports the filter to the listener synchronously, before any
        // idle.
        search.setText("bo");
        assertEquals(Arrays.asList("bo"), filters);
        // Marking "bo" as the filter being searched makes the layout drop the late answer for a
        // null filter. It keeps only the results given for "bo".
        layout.setSearching("bo");
        layout.setListItems(null, Arrays.asList("Anna", "Bob"));  // late answer for no filter
        layout.setListItems("bo", Arrays.asList("Bob", "Bobby"));
        idle();
        assertNull(find(layout, "Anna"));
        // The clicked item is found in the list's current items, which are the filtered ones.
        clickListItem(activity, "Bobby");
        assertEquals(Arrays.asList("Bobby"), clicked);
    }

    /**
     * Stands in for the phone side. It keeps the callback passed to onExecute so the test can
     * answer as the phone would, and it records the last outcome reported back.
     */
    private static class RecordingListener implements ActivityActionDrawerItem.OnPhoneActionListener {
        PhoneActions.PhoneActionCallback callback;
        String outcome;

        @Override
        public boolean onInterceptDelay() {
            return false;
        }

        @Override
        public void onExecute(PhoneActions.PhoneActionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            outcome = "success";
        }

        @Override
        public void onTimeout() {
            outcome = "timeout";
        }

        @Override
        public void onFail(String reason) {
            outcome = "fail";
        }
    }

    @Test
    public void drawerPhoneActionsReportSuccessAndFailure() {
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        ActivityActionDrawerItem delete = activity.getDrawer().addAction();
        RecordingListener deleteListener = new RecordingListener();
        // Delete is set up as the delayed phone action and archive as the immediate one.
        delete.setDelayedPhoneAction(R.drawable.action_delete, R.string.delete, R.string.deleting, deleteListener);
        ActivityActionDrawerItem archive = activity.getDrawer().addAction();
        RecordingListener archiveListener = new RecordingListener();
        archive.setPhoneAction(R.drawable.action_archive, R.string.archive, R.string.archiving, archiveListener);
        idle();

        // a delayed action waits 2 s before it goes to the phone, showing its progress text then
        delete.click();
        // After 1000 ms the delayed action has not yet called onExecute. At 2100 ms in total it
        // has.
        idleFor(1000);
        assertNull(deleteListener.callback);
        idleFor(1100);
        assertNotNull(deleteListener.callback);
        find(activity, activity.getString(R.string.deleting));
        // The test answers as the phone, reporting success.
        deleteListener.callback.onSuccess();
        idle();
        assertEquals("success", deleteListener.outcome);
        // After success the drawer's action menu is closed.
        assertFalse(activity.getDrawer().isActionMenuOpen());

        // The immediate action calls onExecute on the click itself, so its callback exists without
        // any idle.
        archive.click();
        archiveListener.callback.onFail(null);
        idle();
        assertEquals("fail", archiveListener.outcome);
        // A failure shows a toast built from the failed string with the action's label filled in.
        assertEquals(activity.getString(R.string.failed, activity.getString(R.string.archive)), ShadowToast.getTextOfLatestToast());
        // the action is back and can run again
        find(activity, activity.getString(R.string.archive));
    }

    @Test
    public void companionInstallCanBeSkippedForGoodUnlessForced() {
        // The reason is passed as a string resource id.
        Intent intent = new Intent().putExtra("EXTRA_REASON", R.string.install_companion_app_message).putExtra("EXTRA_FORCE_SHOW", false);
        CompanionAppInstallActivity activity = start(CompanionAppInstallActivity.class, intent);
        find(activity, activity.getString(R.string.install_companion_app_message));
        clickButton(activity, activity.getString(R.string.skip));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Skipping cancels the screen and remembers the skip.
        assertTrue(CompanionApp.installHasBeenSkipped(activity));

        // The same intent is modified to force the screen. Forced, the screen has no skip button,
        // and installing returns RESULT_OK.
        activity = start(CompanionAppInstallActivity.class, intent.putExtra("EXTRA_FORCE_SHOW", true));
        assertNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.skip)));
        clickButton(activity, activity.getString(R.string.install_on_phone));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static void swipe(View view, float toX) {
        long t = SystemClock.uptimeMillis();
        // The pointer goes down near the left edge, moves right to toX and is released there. Y
        // drifts only 4 px, so the gesture reads as horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 102, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 104, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 104, 0));
        idle();
    }

    @Test
    public void swipingRightDismissesOnlyPastAThirdOfTheWidth() {
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        activity.setContentView(new ListActivityLayout(activity));
        View content = activity.findViewById(R.id.activityBaseSwipeDismissLayoutContent);
        View root = activity.findViewById(R.id.activityBaseSwipeDismissLayout);
        // A quarter of the width does not dismiss, and the content snaps back to zero offset.
        swipe(root, root.getWidth() / 4f);
        assertFalse(activity.isFinishing());
        assertEquals(0f, content.getTranslationX(), 0f);

        // Half the width dismisses the activity.
        swipe(root, root.getWidth() / 2f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ambientModeShowsTheTimeAndHidesTheDrawer() {
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        activity.setContentView(new ListActivityLayout(activity));
        // A disabled action gives the drawer an action menu that can open.
        activity.getDrawer().addAction().setDisabledAction(R.drawable.action_delete, R.string.delete);
        activity.getDrawer().openActionMenu();
        View time = activity.findViewById(R.id.activityBaseTimeView);

        // Entering ambient shows the time and closes the menu. The menu also refuses to open until
        // ambient ends.
        activity.onEnterAmbient(null);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertFalse(activity.getDrawer().isActionMenuOpen());
        activity.getDrawer().openActionMenu();
        assertFalse(activity.getDrawer().isActionMenuOpen());

        // Leaving ambient hides the time again and lets the menu open.
        activity.onExitAmbient();
        assertEquals(View.GONE, time.getVisibility());
        activity.getDrawer().openActionMenu();
        assertTrue(activity.getDrawer().isActionMenuOpen());
    }

    @Test
    public void shareHandsTextAndPhoneFileToTheChosenApp() {
        // The subject, the text and the phone file's URI must all reach the chosen app unchanged.
        Uri file = Uri.parse("content://phone/files/7");
        Intent intent = new Intent().putExtra(Intent.EXTRA_SUBJECT, "Photo").putExtra(Intent.EXTRA_TEXT, "Look")
                .putExtra(WearIntents.EXTRA_PHONE_FILE_URI, file);
        ShareActivity activity = start(ShareActivity.class, intent);
        find(activity, activity.getString(R.string.share_messages));
        // The share list's items are string resource ids. The int is boxed to an Integer, so
        // indexOf finds it through equals.
        clickListItem(activity, R.string.share_mail);

        Intent send = shadowOf(activity).getNextStartedActivity();
        // Choosing mail starts ACTION_SEND aimed at one package and carries all three extras.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.jalnetra.wearmail", send.getPackage());
        assertEquals("Photo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(file, send.getParcelableExtra(WearIntents.EXTRA_PHONE_FILE_URI));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickReturnsThePickedFile() {
        // The MIME type given to the screen is passed on to the ACTION_PICK it starts.
        PickActivity activity = start(PickActivity.class, new Intent().setType("image/*"));
        clickListItem(activity, R.string.pick_photos);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Intent picked = new Intent().putExtra(WearIntents.EXTRA_PHONE_FILE_URI, Uri.parse("content://phone/photos/3"));
        // The picked file's URI comes back as this screen's own OK result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.parse("content://phone/photos/3"), shadowOf(activity).getResultIntent().getParcelableExtra(WearIntents.EXTRA_PHONE_FILE_URI));
    }

    @Test
    public void hyperTextLinksOpenInTheWatchBrowser() {
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        FormActivityLayout form = new FormActivityLayout(activity);
        activity.setContentView(form);
        FormTextView text = new FormTextView(activity);
        form.appendView(text);
        // The HTML is rendered: the anchor keeps only its text and <br/> becomes a newline.
        text.setHyperText("Agenda: <a href='http://example.com/agenda'>example.com/agenda</a><br/>See you", null);
        TextView view = findByClass(text, TextView.class);
        assertEquals("Agenda: example.com/agenda\nSee you", view.getText().toString());

        Spanned spanned = (Spanned) view.getText();
        // Tapping the link's span starts ACTION_VIEW for its href, aimed at a browser package.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(view);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.jalnetra.wearbrowser", open.getPackage());
        assertEquals(Uri.parse("http://example.com/agenda"), open.getData());

        // a page of the video site that is no video opens in the browser too
        text.setHyperText("<a href='https://www.youtube.com/channel/UC42'>our channel</a>", null);
        spanned = (Spanned) view.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(view);
        assertEquals(Uri.parse("https://www.youtube.com/channel/UC42"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void calendarScrollsToTheWeekOfTheRequestedDate() {
        WearActivityBase activity = start(WearActivityBase.class, new Intent());
        CalendarViewActivityLayout calendar = new CalendarViewActivityLayout(activity);
        activity.setContentView(calendar);
        final List<GregorianCalendar> clicked = new ArrayList<>();
        calendar.setOnDateClickListener(new CalendarViewActivityLayout.OnDateClickListener() {
            @Override
            public void onDateClick(GregorianCalendar date) {
                clicked.add(date);
            }

            @Override
            public void onDateLongClick(GregorianCalendar date) {
            }
        });
        // Gives the calendar time to lay out before it is scrolled.
        idleFor(500);

        // Sunday 17 March 2024, in a month that starts on a Friday: its week is the top row
        calendar.scrollTo(new GregorianCalendar(2024, Calendar.MARCH, 17));
        // A short wait lets the scroll settle before the first visible cell is read.
        idleFor(70);
        GridView grid = findByClass(calendar, GridView.class);
        // March 1 2024 is a Friday, so the 17th is a Sunday. Clicking the first visible cell and
        // getting the 17th shows that the top row starts with that day.
        grid.performItemClick(null, grid.getFirstVisiblePosition(), 0);
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 17), clicked.get(0));
    }
}
