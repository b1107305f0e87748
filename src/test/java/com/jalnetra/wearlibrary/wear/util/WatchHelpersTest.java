package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.KeyboardSettingsActivity;
import com.jalnetra.wearlibrary.wear.complications.ComplicationProviderServiceBase;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearmail.WatchApplication;

import com.jalnetra.LinkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Watch helpers: rate notification (W15), phone actions from a service (W11's card actions) and
 * complications served from ComplicationsData (W12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class)
public class WatchHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        LinkTestSupport.startWatchAlone();
    }

    private Intent startedConfirmation() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmAnimation.AnimationActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void rateNotificationLikeAndDislike() {
        RateNotification.mayShowRateNotification(app, "test");
        assertEquals(0, shadowOf(notifications).size()); // free version: not asked
        app.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", true).commit();
        RateNotification.mayShowRateNotification(app, "test");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(2, notification.actions.length);

        RateNotificationIntentsService service = Robolectric.buildService(RateNotificationIntentsService.class).create().get();
        service.onHandleIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.rate_msg_on_phone), startedConfirmation().getStringExtra("EXTRA_MESSAGE"));

        service.onHandleIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertNull(startedConfirmation().getStringExtra("EXTRA_MESSAGE"));

        // asked only once
        RateNotification.mayShowRateNotification(app, "test");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void phoneActionFromAServiceShowsProgressThenTheFailure() {
        final List<String> events = new ArrayList<>();
        final PhoneActions.PhoneActionCallback[] phone = new PhoneActions.PhoneActionCallback[1];
        IntentServicePhoneAction.execute(app, R.string.rate_like, R.string.speak_now, new IntentServicePhoneAction.OnPhoneActionListener() {
            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                phone[0] = callback;
            }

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
        });
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.speak_now), shadowOf(progress).getContentText());

        phone[0].onFail("no network");
        assertEquals(Arrays.asList("fail:no network"), events);
        Notification failed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.phone_action_failed, "no network"), shadowOf(failed).getContentText());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    public static class TestComplication extends ComplicationProviderServiceBase {
        @Override
        protected String getComplication() {
            return "TEST_COMPLICATION";
        }
    }

    @Test
    public void complicationServesItsDataAndAsksForUpdates() {
        ComplicationsData.setTextAndIcon(app, "TEST_COMPLICATION", "4", R.drawable.confirm_success);
        ComplicationsData.setTapAction(app, "TEST_COMPLICATION", KeyboardSettingsActivity.class);
        Robolectric.buildService(TestComplication.class,
                new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST)).create().startCommand(0, 1);

        ComplicationData data = ComplicationProviderService.getManager(TestComplication.class).getComplicationData(0);
        assertEquals("4", data.getShortText().toString());
        assertNotNull(data.getIcon());
        assertEquals(KeyboardSettingsActivity.class.getName(),
                shadowOf(data.getTapAction()).getSavedIntent().getComponent().getClassName());

        // a change asks the watch face to update this provider
        while (shadowOf(app).getNextStartedService() != null) ;
        ComplicationsData.setTextAndIcon(app, "TEST_COMPLICATION", "5", R.drawable.confirm_success);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(TestComplication.class.getName(), update.getComponent().getClassName());
    }
}
