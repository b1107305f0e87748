/*
 * Robolectric tests of two watch-side helpers, the rate notification and sound playback, run
 * against the watch application class. The rate test drives the whole exchange: it asks for a
 * notification, flips the licence flag in shared preferences, answers the notification through its
 * action intents, and checks that the notification is not shown again. The sound test records each
 * media player as it is created, then checks that a player reaches its END state both after it
 * plays out and after its data source fails. Before each test, setUp starts the watch side of the
 * link alone.
 */
package com.jalnetra.wearlibrary.wear.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearmail.WatchApplication;

import com.jalnetra.LinkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Watch helpers: rate notification (W15), card sounds (W11).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class)
public class WatchHelpersTest {
    /**
     * Both fields are read when each test instance is built, so the notification manager belongs
     * to the same application that the test methods use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        LinkTestSupport.startWatchAlone();
    }

    /**
     * Pops the next activity start from the shadow application's queue and checks that it is the
     * confirmation animation. Each call consumes one start, so calls must follow the order in
     * which the actions were handled.
     */
    private Intent startedConfirmation() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmAnimation.AnimationActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void rateNotificationLikeAndDislike() {
        RateNotification.mayShowRateNotification(app, "test");
        // With no licence flag stored, the first call posts nothing.
        assertEquals(0, shadowOf(notifications).size()); // free version: not asked
        // commit() writes synchronously, so the next mayShowRateNotification call already sees
        // Licensed set to true.
        app.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", true).commit();
        RateNotification.mayShowRateNotification(app, "test");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Index 0 and index 1 are the two answers that the steps below trigger in turn.
        assertEquals(2, notification.actions.length);

        // The service is built and its handler is called directly with the intent saved inside
        // each action's PendingIntent, so the test handles it synchronously instead of sending the
        // PendingIntent.
        RateNotificationIntentsService service = Robolectric.buildService(RateNotificationIntentsService.class).create().get();
        service.onHandleIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        // The first answer cancels the notification and confirms with the "rate on phone" message.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.rate_msg_on_phone), startedConfirmation().getStringExtra("EXTRA_MESSAGE"));

        service.onHandleIntent(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        // The second answer also confirms, but with no message extra.
        assertNull(startedConfirmation().getStringExtra("EXTRA_MESSAGE"));

        // asked only once
        RateNotification.mayShowRateNotification(app, "test");
        // After an answer, a further call posts nothing, even though the licence flag is still
        // set.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aSoundLetsGoOfItsPlayerOncePlayedOrFailed() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener collects shadows in creation order, so index 0 is the first playSound's
        // player and index 1 is the second's.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/raw/tone");
        // MediaInfo(500, 0) gives the tone a 500 ms duration and no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(500, 0));

        VibrationAndSound.playSound(app, "tone", "default");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Idling 600 ms of main-looper time runs past the 500 ms duration, so completion fires and
        // the player is released (END).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // a sound file that cannot be prepared
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, tone), new IOException("damaged"));
        // The same source now throws on setDataSource, and the player must still end up released.
        VibrationAndSound.playSound(app, "tone", "default");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
