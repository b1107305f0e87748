/*
 * Builds PendingIntents for mail notification actions (delete, archive, star, unstar, dismiss) and
 * handles them when they fire. Each factory packs an action string, the account and the thread id
 * into extras on an Intent aimed at this service. Star and unstar also pack the message id.
 * onHandleIntent reads the action back and branches on it: dismiss calls MailApi directly, while
 * the other four run their MailApi call through IntentServicePhoneAction with a listener. The
 * extra keys and action strings are used on both sides, so they must stay in step.
 */
package com.jalnetra.wearmail;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.IntentServicePhoneAction;
import com.jalnetra.wearlibrary.wear.util.RateNotification;

import java.util.Random;

public class MailNotificationIntentService extends IntentService {

    /**
     * Extra keys written by the factory methods and read back in onHandleIntent.
     */
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_THREAD_ID = "EXTRA_THREAD_ID";
    private static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    /**
     * Values stored under EXTRA_ACTION; an intent whose action matches none of these passes
     * through every branch in onHandleIntent and does nothing.
     */
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_DISMISSED = "dismiss";
    private static final String ACTION_ARCHIVE = "archive";
    private static final String ACTION_STAR = "star";
    private static final String ACTION_UNSTAR = "unstar";



    /**
     * The intent carries only the thread id, not a message id, because onHandleIntent reads no
     * message id for delete.
     */
    public static PendingIntent getDeletePendingIntent(Context context, String account, MailApi.MailThread mailThread) {
        Intent deleteIntent = new Intent(context, MailNotificationIntentService.class);
        deleteIntent.putExtra(EXTRA_ACTION, ACTION_DELETE);
        deleteIntent.putExtra(EXTRA_ACCOUNT, account);
        deleteIntent.putExtra(EXTRA_THREAD_ID, mailThread.id);
        // Android matches existing PendingIntents by request code and intent but not by extras, so
        // with flags 0 a fixed code would hand back one shared PendingIntent with its first
        // extras; a fresh random code keeps each thread's action separate.
        return PendingIntent.getService(context, new Random().nextInt(), deleteIntent, 0);
    }

    public static PendingIntent getArchivePendingIntent(Context context, String account, MailApi.MailThread mailThread) {
        Intent archiveIntent = new Intent(context, MailNotificationIntentService.class);
        archiveIntent.putExtra(EXTRA_ACTION, ACTION_ARCHIVE);
        archiveIntent.putExtra(EXTRA_ACCOUNT, account);
        archiveIntent.putExtra(EXTRA_THREAD_ID, mailThread.id);
        return PendingIntent.getService(context, new Random().nextInt(), archiveIntent, 0);
    }

    /**
     * Unlike delete and archive, this also stores mailMessage.id, which onHandleIntent passes to
     * starThread.
     */
    public static PendingIntent getStarPendingIntent(Context context, String account, MailApi.MailThread mailThread, MailApi.MailMessage mailMessage) {
        Intent starIntent = new Intent(context, MailNotificationIntentService.class);
        starIntent.putExtra(EXTRA_ACTION, ACTION_STAR);
        starIntent.putExtra(EXTRA_ACCOUNT, account);
        starIntent.putExtra(EXTRA_THREAD_ID, mailThread.id);
        starIntent.putExtra(EXTRA_MESSAGE_ID, mailMessage.id);
        return PendingIntent.getService(context, new Random().nextInt(), starIntent, 0);
    }

    public static PendingIntent getUnstarPendingIntent(Context context, String account, MailApi.MailThread mailThread, MailApi.MailMessage mailMessage) {
        Intent unstarIntent = new Intent(context, MailNotificationIntentService.class);
        unstarIntent.putExtra(EXTRA_ACTION, ACTION_UNSTAR);
        unstarIntent.putExtra(EXTRA_ACCOUNT, account);
        unstarIntent.putExtra(EXTRA_THREAD_ID, mailThread.id);
        unstarIntent.putExtra(EXTRA_MESSAGE_ID, mailMessage.id);
        return PendingIntent.getService(context, new Random().nextInt(), unstarIntent, 0);
    }

    /**
     * Built the same way as delete, but handled on its own branch without
     * IntentServicePhoneAction.
     */
    public static PendingIntent getDismissedPendingIntent(Context context, String account, MailApi.MailThread mailThread) {
        Intent dismissedIntent = new Intent(context, MailNotificationIntentService.class);
        dismissedIntent.putExtra(EXTRA_ACTION, ACTION_DISMISSED);
        dismissedIntent.putExtra(EXTRA_ACCOUNT, account);
        dismissedIntent.putExtra(EXTRA_THREAD_ID, mailThread.id);
        return PendingIntent.getService(context, new Random().nextInt(), dismissedIntent, 0);
    }

    /**
     * Android creates services through a no-argument constructor; the empty string is only the
     * worker thread's name.
     */
    public MailNotificationIntentService() {
        super("");
    }

    public MailNotificationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time. Putting the
        // constant first in equals means a missing action gives false instead of throwing.
        if (ACTION_DISMISSED.equals(intent.getStringExtra(EXTRA_ACTION))) {
            final String account = intent.getStringExtra(EXTRA_ACCOUNT);
            final String threadId = intent.getStringExtra(EXTRA_THREAD_ID);
            // Called with no phone-action callback, so no progress text is shown; a rating prompt
            // may follow under the "mailread" key.
            MailApi.getInstance().dismissThread(account, threadId);
            RateNotification.mayShowRateNotification(this, "mailread");
        } else if (ACTION_DELETE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // Locals are final so the anonymous listener below can capture them.
            final String account = intent.getStringExtra(EXTRA_ACCOUNT);
            final String threadId = intent.getStringExtra(EXTRA_THREAD_ID);

            // execute gets a title and a progress string resource plus a listener; onExecute hands
            // MailApi the callback that later drives onSuccess, onTimeout or onFail.
            IntentServicePhoneAction.execute(this, R.string.delete, R.string.deleting, new IntentServicePhoneAction.OnPhoneActionListener() {
                @Override
                public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                    MailApi.getInstance().deleteThread(account, threadId, phoneActionCallback);
                }

                // The outcome handlers for delete are empty, so nothing more happens here on
                // success, timeout or failure.
                @Override
                public void onSuccess() {

                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onFail(String error) {

                }
            });
        } else if (ACTION_ARCHIVE.equals(intent.getStringExtra(EXTRA_ACTION))) {
            final String account = intent.getStringExtra(EXTRA_ACCOUNT);
            final String threadId = intent.getStringExtra(EXTRA_THREAD_ID);

            // Same flow as delete, calling archiveThread instead, and again nothing is done on any
            // outcome.
            IntentServicePhoneAction.execute(this, R.string.archive, R.string.archiving, new IntentServicePhoneAction.OnPhoneActionListener() {
                @Override
                public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                    MailApi.getInstance().archiveThread(account, threadId, phoneActionCallback);
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onFail(String error) {

                }
            });
        } else if (ACTION_STAR.equals(intent.getStringExtra(EXTRA_ACTION))) {
            final String account = intent.getStringExtra(EXTRA_ACCOUNT);
            final String threadId = intent.getStringExtra(EXTRA_THREAD_ID);
            final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);

            // Star needs the message id as well as the thread id for starThread.
            IntentServicePhoneAction.execute(this, R.string.star, R.string.starring, new IntentServicePhoneAction.OnPhoneActionListener() {
                @Override
                public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                    MailApi.getInstance().starThread(account, threadId, messageId, phoneActionCallback);
                }

                @Override
                public void onSuccess() {
                    // The thread's card is removed only after the phone reports success; a timeout
                    // or failure leaves it in place.
                    MailApi.getInstance().removeCard(threadId);
                }

                @Override
                public void onTimeout() {

                }

                // Failure and timeout are ignored, and the error string is not used.
                @Override
                public void onFail(String error) {

                }
            });
        } else if (ACTION_UNSTAR.equals(intent.getStringExtra(EXTRA_ACTION))) {
            final String account = intent.getStringExtra(EXTRA_ACCOUNT);
            final String threadId = intent.getStringExtra(EXTRA_THREAD_ID);
            final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);

            // The title resource here is R.string.starred, while the progress resource is
            // R.string.unstarring.
            IntentServicePhoneAction.execute(this, R.string.starred, R.string.unstarring, new IntentServicePhoneAction.OnPhoneActionListener() {
                @Override
                public void onExecute(PhoneActions.PhoneActionCallback phoneActionCallback) {
                    MailApi.getInstance().unstarThread(account, threadId, messageId, phoneActionCallback);
                }

                @Override
                public void onSuccess() {
                    // Like star, a successful unstar removes the card for this thread.
                    MailApi.getInstance().removeCard(threadId);
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onFail(String error) {

                }
            });
        }
    }
}
