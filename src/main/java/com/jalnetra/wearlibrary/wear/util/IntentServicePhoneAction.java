/*
 * Runs a phone action behind one notification. execute posts an ongoing progress notification,
 * then gives the listener a callback that replaces it. On success that callback cancels the
 * notification, plays the confirm animation and forwards to the listener. On a timeout or failure
 * it posts a dismissable notification with the message under the same ID, then forwards too.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;

/**
 * Runs a phone action from a service (e.g. a notification action): a progress notification while
 * the phone works, a success animation when it is done, the reason in the notification when not.
 */
public class IntentServicePhoneAction {

    /**
     * A single fixed ID, so each notification posted here replaces the one before it, including
     * one left by an earlier execute.
     */
    private static final int NOTIFICATION_ID = 84166;

    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback);
    }

    public static void execute(Context context, final int actionTextRes, int progressTextRes, final OnPhoneActionListener listener) {
        // The callbacks keep this application context rather than the caller's context.
        final Context appContext = context.getApplicationContext();
        showNotification(appContext, actionTextRes, appContext.getString(progressTextRes), true);
        listener.onExecute(new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                WatchNotification.cancel(appContext, NOTIFICATION_ID);
                ConfirmAnimation.showSuccess(appContext);
                listener.onSuccess();
            }

            @Override
            public void onTimeout() {
                showNotification(appContext, actionTextRes, appContext.getString(R.string.phone_action_timeout), false);
                listener.onTimeout();
            }

            @Override
            public void onFail(String reason) {
                showNotification(appContext, actionTextRes, appContext.getString(R.string.phone_action_failed, reason), false);
                listener.onFail(reason);
            }
        });
    }

    /**
     * With progress true the notification is ongoing, not auto-cancelled, and shows an
     * indeterminate bar. With false a tap dismisses it.
     */
    private static void showNotification(Context context, int actionTextRes, String text, boolean progress) {
        Notification.Builder builder = WatchNotification.createBuilder(context)
                .setContentTitle(context.getString(actionTextRes))
                .setContentText(text)
                .setSmallIcon(R.drawable.confirm_open_on_phone)
                .setAutoCancel(!progress)
                .setOngoing(progress);
        if (progress) {
            builder.setProgress(0, 0, true);
        }
        WatchNotification.getManager(context).notify(NOTIFICATION_ID, builder.build());
    }
}
