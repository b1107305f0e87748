/*
 * Builds the pending intents for a rating notification's like and dislike buttons and handles them
 * when they fire. Each intent carries the chosen action and a source string. The handler removes
 * the notification, then either opens the Play listing on the phone with an on-phone confirmation
 * or shows a success confirmation. Either way it logs the choice together with its source.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

/**
 * Handles the like and dislike actions of the rate notification.
 */
public class RateNotificationIntentsService extends IntentService {

    private static final String ACTION_DISLIKE = "ACTION_DISLIKE";
    private static final String ACTION_LIKE = "ACTION_LIKE";
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";

    /**
     * A random request code keeps each PendingIntent apart. Intent matching ignores extras, so
     * with a fixed code and flags 0 the system could return an earlier PendingIntent still holding
     * the old action and source.
     */
    public static PendingIntent getLikeIntent(Context c, String source) {
        Intent intent = new Intent(c, RateNotificationIntentsService.class);
        intent.putExtra(RateNotificationIntentsService.EXTRA_ACTION, RateNotificationIntentsService.ACTION_LIKE);
        intent.putExtra(RateNotificationIntentsService.EXTRA_SOURCE, source);
        return PendingIntent
                .getService(c, new Random().nextInt(), intent, 0);
    }
    
    public static PendingIntent getDislikeIntent(Context c, String source) {
        Intent intent = new Intent(c, RateNotificationIntentsService.class);
        intent.putExtra(RateNotificationIntentsService.EXTRA_ACTION, RateNotificationIntentsService.ACTION_DISLIKE);
        intent.putExtra(RateNotificationIntentsService.EXTRA_SOURCE, source);
        return PendingIntent
                .getService(c, new Random().nextInt(), intent, 0);
    }    

    public RateNotificationIntentsService() {
        // Names the worker thread after the class; the system needs this no-argument constructor
        // to create the service.
        super(RateNotificationIntentsService.class.getName());
    }

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     * 
     * @param name
     *            Used to name the worker thread, important only for debugging.
     */
    public RateNotificationIntentsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread; an intent with any other action does nothing.
        if (ACTION_LIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // First remove the notification
            RateNotification.removeNotification(this);
            
            // Next open Google Play on the phone
            PhoneIntents.openGooglePlay(this, getPackageName());

            ConfirmAnimation.showOpenOnPhone(this, R.string.rate_msg_on_phone);
            Analytics.logEvent(this, "Rating", "Liked from " + intent.getStringExtra(EXTRA_SOURCE));
        } else if (ACTION_DISLIKE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // First remove the notification
            RateNotification.removeNotification(this);
            
            // Show a confirmation message
            ConfirmAnimation.showSuccess(this);
            Analytics.logEvent(this, "Rating", "Disliked from " + intent.getStringExtra(EXTRA_SOURCE));
        }
    }
}
