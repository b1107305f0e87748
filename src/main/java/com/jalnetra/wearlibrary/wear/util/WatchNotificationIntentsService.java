/*
 * Turns a watch notification action into work on the phone. getOpenGooglePlayIntent packs an
 * action tag, a message string resource and a package name into a PendingIntent that targets this
 * service. When that intent fires, onHandleIntent runs on IntentService's worker thread and reads
 * the extras back. It opens the package's Play page on the phone, then shows the open-on-phone
 * confirmation with the message.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.features.PhoneIntents;

import java.util.Random;

/**
 * Runs the actions of watch notifications.
 */
public class WatchNotificationIntentsService extends IntentService {

    private static final String ACTION_OPEN_GOOGLE_PLAY = "ACTION_OPEN_GOOGLE_PLAY";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";

    /**
     * Opens the package's Google Play page on the phone and tells so on the watch with the message.
     */
    public static PendingIntent getOpenGooglePlayIntent(Context context, int msgStringRes, String packageName) {
        Intent intent = new Intent(context, WatchNotificationIntentsService.class);
        intent.putExtra(EXTRA_ACTION, ACTION_OPEN_GOOGLE_PLAY);
        intent.putExtra(EXTRA_MESSAGE, msgStringRes);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        // A random request code keeps two notifications from sharing one PendingIntent. With the
        // same code and an equal intent, extras are not compared, so Android would return the
        // existing PendingIntent with its old extras.
        return PendingIntent.getService(context, new Random().nextInt(), intent, 0);
    }

    public WatchNotificationIntentsService() {
        super(WatchNotificationIntentsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without this action tag are ignored.
        if (ACTION_OPEN_GOOGLE_PLAY.equals(intent.getStringExtra(EXTRA_ACTION))) {
            PhoneIntents.openGooglePlay(this, intent.getStringExtra(EXTRA_PACKAGE_NAME));
            ConfirmAnimation.showOpenOnPhone(this, intent.getIntExtra(EXTRA_MESSAGE, 0));
        }
    }
}
