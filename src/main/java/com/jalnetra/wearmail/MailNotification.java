/*
 * Posts, refreshes and cancels per-thread mail notifications for one account. updateNotifications
 * compares the previous and current thread lists, with each step gated by AccountSettings. It
 * calls showThread for threads that gained messages and removeThread for threads that disappeared
 * or are fully read. showThread builds one of two cards: a Wear 2 messaging-style card with an
 * inline reply, or an older card with a configurable row of actions and a CardBuilder body. It
 * then applies vibration and sound and posts the card. Posting and cancelling both derive the
 * notification id from the thread id with the same formula, so the two must stay in step.
 */
package com.jalnetra.wearmail;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.jalnetra.wearlibrary.wear.util.BitmapHelper;
import com.jalnetra.wearlibrary.wear.util.CardBuilder;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MailNotification {
    private static Bitmap background;

    /**
     * Update notification(s) for given mail threads
     */
    public static void updateNotifications(
            Context context,
            String account,
            List<MailApi.MailThread> oldThreads,
            List<MailApi.MailThread> newThreads) {
        // Nothing is shown or removed when cards are disabled for the account, and that includes
        // the removal pass further down.
        if (AccountSettings.showCards(context, account)) {
            Map<String, MailApi.MailThread> oldThreadsMap = new HashMap<>();
            for(MailApi.MailThread thread : oldThreads)
            {
                // Indexes the previous list by thread id so each new thread can find its earlier
                // state; on a duplicate id the later entry wins.
                oldThreadsMap.put(thread.id, thread);
            }

            for(MailApi.MailThread thread : newThreads) {
                // A null result means the thread was not in the previous list, so it falls through
                // and is shown.
                MailApi.MailThread oldThread = oldThreadsMap.get(thread.id);
                // Stop at the first thread that has no new messages
                if (oldThread != null && oldThread.messages.size() == thread.messages.size()) {
                    // Because this is a break, threads after the first unchanged one are never
                    // shown, even if they gained messages; e.g. new counts [3,2,5] against old
                    // [2,2,4] post only the first thread.
                    break;
                }
                // Read threads are skipped only when read cards are removed anyway, so no card is
                // posted just to be cancelled below.
                if (isRead(thread) && AccountSettings.removeReadCards(context, account)) {
                    continue;
                }
                if (AccountSettings.showCardForCategory(context, account, thread)) {
                    showThread(context, account, thread);
                }
            }

            // This pass walks both full lists, regardless of where the showing loop stopped.
            if (AccountSettings.removeReadCards(context, account)) {
                Set<String> newThreadIds = new HashSet<>();
                for (MailApi.MailThread newThread : newThreads) {
                    newThreadIds.add(newThread.id);
                }
                // Threads present before but absent now are cancelled by id, without needing their
                // thread object.
                for (MailApi.MailThread oldThread : oldThreads) {
                    if (!newThreadIds.contains(oldThread.id)) {
                        removeThread(context, oldThread.id);
                    }
                }

                // Every read thread in the current list is cancelled, which also clears a card
                // posted for it on an earlier update.
                for (MailApi.MailThread newThread : newThreads) {
                    if (isRead(newThread)) {
                        removeThread(context, newThread.id);
                    }
                }
            }
        }
    }

    /**
     * Returns true only if no message is unread; a thread with no messages counts as read.
     */
    private static boolean isRead(MailApi.MailThread thread) {
        boolean read = true;
        for (MailApi.MailMessage messsage: thread.messages) {
            if (!messsage.read) {
                read = false;
            }
        }
        return read;
    }

    /**
     * Returns true only if every message is starred; an empty thread counts as starred, which
     * selects the unstar action.
     */
    private static boolean isStarred(MailApi.MailThread thread) {
        boolean starred = true;
        for (MailApi.MailMessage messsage: thread.messages) {
            if (!messsage.starred) {
                starred = false;
            }
        }
        return starred;
    }

    /**
     * Remove notification for mail thread
     */
    public static void removeThread(Context context, String threadId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Java's % keeps the sign of the hash, so ids fall between -64999 and 64999; this must
        // match the id formula used when posting in showThread.
        nm.cancel(threadId.hashCode() % 65000);
    }

    /**
     * Show notification for mail thread
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void showThread(Context context, String account, MailApi.MailThread thread) {
        // The card is built from the thread's newest message, so the thread needs at least one
        // message or this call throws.
        MailApi.MailMessage message = thread.messages.get(thread.messages.size() - 1);
        // The sender's address is compared with the account string itself.
        if (message.from.email.equals(account)) {
            return; // Don't show notifications for sent mails
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Wear 2 gets a messaging-style card with one inline reply action; older versions take the
        // else branch with a page of actions.
        if (VersionHelper.isAndroidWear2(context)) {
            PendingIntent dismissIntent = MailNotificationIntentService.getDismissedPendingIntent(context, account, thread);
            PendingIntent viewIntent = MailThreadActivity.getStartPendingIntent(context, account, thread, false);
            PendingIntent replyIntent = MailComposeActivity.getReplyPendingIntent(context, account, thread, message);

            // The reply's RemoteInput is keyed by Intent.EXTRA_TEXT, so the reply intent carries
            // the typed or chosen text under that key; canned choices come from the account's
            // settings and generated replies are allowed.
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                    R.drawable.action_reply, context.getResources().getString(R.string.reply), replyIntent)
                    .extend(new NotificationCompat.Action.WearableExtender().setHintLaunchesActivity(true).setHintDisplayActionInline(true))
                    .addRemoteInput(new RemoteInput.Builder(Intent.EXTRA_TEXT).setLabel(context.getString(R.string.reply))
                            .setChoices(AccountSettings.getTextChoices(context, account).toArray(new CharSequence[0]))
                            .build())
                    .setAllowGeneratedReplies(true)
                    .build();

            // Only the newest message is added to the MessagingStyle, titled with its subject;
            // tapping opens the thread and dismissing fires dismissIntent.
            builder.setDeleteIntent(dismissIntent)
                    .setContentIntent(viewIntent)
                    .setLargeIcon(BitmapHelper.createContactCardBackground(context,
                            context.getResources().getColor(R.color.colorPrimaryDark),
                            message.from.name))
                    .setSmallIcon(R.drawable.ic_notification_2)
                    .setColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setStyle(new NotificationCompat.MessagingStyle(context.getResources().getString(R.string.me))
                            .setConversationTitle(MailToString.getSubject(context, message))
                            .addMessage(message.snippet, message.time, message.from.name))
                    .extend(new NotificationCompat.WearableExtender().addAction(reply));

            if (AccountSettings.stackCards(context, account)) {
                // Uses the same group key as the older branch, so all cards of one account stack
                // together.
                builder.setGroup("WearMail/" + account);
            }

            setVibrationAndSound(context, account, message, builder);
        } else {
            boolean stack = AccountSettings.stackCards(context, account);
            String content = AccountSettings.getCardContent(context, account);
            String actions = AccountSettings.getMailActions(context, account);

            boolean hasReplyAll;
            // Reply all is offered when to and cc together hold more than one address; e.g. one to
            // plus one cc gives 2, so it is offered.
            if (message.to.size() + message.cc.size() > 1) {
                hasReplyAll = true;
            } else {
                hasReplyAll = false;
            }

            // Every intent and action is built up front, even those the chosen preset does not
            // add.
            PendingIntent dismissIntent = MailNotificationIntentService.getDismissedPendingIntent(context, account, thread);
            PendingIntent viewIntent = MailThreadActivity.getStartPendingIntent(context, account, thread, false);
            PendingIntent viewAttachmentIntent = MailThreadActivity.getStartPendingIntent(context, account, thread, true);
            PendingIntent replyIntent = MailComposeActivity.getReplyPendingIntent(context, account, thread, message);
            PendingIntent replyAllIntent = MailComposeActivity.getReplyAllPendingIntent(context, account, thread, message);
            PendingIntent forwardIntent = MailChooseRecipientActivity.getForwardPendingIntent(context, account, thread, message);
            PendingIntent deleteIntent = MailNotificationIntentService.getDeletePendingIntent(context, account, thread);
            PendingIntent archiveIntent = MailNotificationIntentService.getArchivePendingIntent(context, account, thread);
            PendingIntent starIntent = MailNotificationIntentService.getStarPendingIntent(context, account, thread, message);
            PendingIntent unstarIntent = MailNotificationIntentService.getUnstarPendingIntent(context, account, thread, message);
            PendingIntent notificationSettingsIntent = MailVibrateSettingsActivity.getStartPendingIntent(context, account, message);
            NotificationCompat.Action openAttachment = new NotificationCompat.Action.Builder(
                    R.drawable.action_attachment, context.getResources().getString(R.string.open_attachment), viewAttachmentIntent).build();
            NotificationCompat.Action open = new NotificationCompat.Action.Builder(
                    R.drawable.action_open_mail, context.getResources().getString(R.string.open), viewIntent).build();
            NotificationCompat.Action reply = new NotificationCompat.Action.Builder(
                    R.drawable.action_reply, context.getResources().getString(R.string.reply), replyIntent).build();
            NotificationCompat.Action replyAll = new NotificationCompat.Action.Builder(
                    R.drawable.action_reply_all, context.getResources().getString(R.string.reply_all), replyAllIntent).build();
            NotificationCompat.Action forward = new NotificationCompat.Action.Builder(
                    R.drawable.action_forward, context.getResources().getString(R.string.forward), forwardIntent).build();
            NotificationCompat.Action archive = new NotificationCompat.Action.Builder(
                    R.drawable.action_archive, context.getResources().getString(R.string.archive), archiveIntent).build();
            NotificationCompat.Action delete = new NotificationCompat.Action.Builder(
                    R.drawable.action_delete, context.getResources().getString(R.string.delete), deleteIntent).build();
            NotificationCompat.Action star = new NotificationCompat.Action.Builder(
                    R.drawable.action_star, context.getResources().getString(R.string.star), starIntent).build();
            NotificationCompat.Action unstar = new NotificationCompat.Action.Builder(
                    R.drawable.action_unstar, context.getResources().getString(R.string.starred), unstarIntent).build();
            NotificationCompat.Action notificationSettings = new NotificationCompat.Action.Builder(
                    R.drawable.action_vibrate, context.getResources().getString(R.string.notification_settings), notificationSettingsIntent).build();

            // Actions appear in the order they are added, so open attachment (when present) and
            // open always lead; the presets below only reorder the rest.
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            if (message.attachments.size() > 0) {
                extender.addAction(openAttachment);
            }
            extender.addAction(open);

            // The non-old presets include a star or unstar toggle and the old ones omit it; an
            // unrecognised value adds nothing beyond open and open attachment.
            if (actions.equals("default")) {
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                if (isStarred(thread)) {
                    extender.addAction(unstar);
                } else {
                    extender.addAction(star);
                }
                extender.addAction(archive);
                extender.addAction(delete);
                extender.addAction(notificationSettings);
            } else if (actions.equals("default2")) {
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                if (isStarred(thread)) {
                    extender.addAction(unstar);
                } else {
                    extender.addAction(star);
                }
                extender.addAction(delete);
                extender.addAction(archive);
                extender.addAction(notificationSettings);
            } else if (actions.equals("reversed")) {
                if (isStarred(thread)) {
                    extender.addAction(unstar);
                } else {
                    extender.addAction(star);
                }
                extender.addAction(archive);
                extender.addAction(delete);
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(notificationSettings);
            } else if (actions.equals("reversed2")) {
                extender.addAction(delete);
                if (isStarred(thread)) {
                    extender.addAction(unstar);
                } else {
                    extender.addAction(star);
                }
                extender.addAction(archive);
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(notificationSettings);
            } else if (actions.equals("oldDefault")) {
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(archive);
                extender.addAction(delete);
                extender.addAction(notificationSettings);
            } else if (actions.equals("oldDefault2")) {
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(delete);
                extender.addAction(archive);
                extender.addAction(notificationSettings);
            } else if (actions.equals("oldReversed")) {
                extender.addAction(archive);
                extender.addAction(delete);
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(notificationSettings);
            } else if (actions.equals("oldReversed2")) {
                extender.addAction(delete);
                extender.addAction(archive);
                if (hasReplyAll) {
                    extender.addAction(replyAll);
                }
                extender.addAction(reply);
                extender.addAction(forward);
                extender.addAction(notificationSettings);
            }

            builder
                    .setDeleteIntent(dismissIntent)
                    .extend(extender)
                    .setLargeIcon(BitmapHelper.createContactCardBackground(context,
                            context.getResources().getColor(R.color.colorPrimaryDark),
                            message.from.name))
                    .setSmallIcon(R.drawable.ic_launcher);

            // The values snippet, beginning and full draw a custom card, and subject uses the
            // plain title and text; any other value leaves the body unset.
            if ("snippet".equals(content) || "beginning".equals(content) || "full".equals(content)) {
                CardBuilder cardBuilder = new CardBuilder(context);
                cardBuilder.appendTitle(MailToString.getFromAndCount(context, account, thread, message),
                        MailToString.getDateAndTo(context, account, thread, message));
                cardBuilder.appendText(MailToString.getSubject(context, message));
                cardBuilder.appendSeparator();

                if ("snippet".equals(content) || "beginning".equals(content)) {
                    // When this returns text, that text is drawn instead of the full hyperText,
                    // and the more-text label is added whether or not it was cropped.
                    String userText = MailToString.getUserHyperText(message);
                    int maxLines;
                    if ("beginning".equals(content)) {
                        // The value beginning allows 30 lines and snippet allows 5;
                        // appendHyperText reports whether it had to cut the text.
                        maxLines = 30;
                    } else {
                        maxLines = 5;
                    }
                    boolean cropped;
                    if (userText != null) {
                        cropped = cardBuilder.appendHyperText(userText, maxLines);
                    } else {
                        cropped = cardBuilder.appendHyperText(message.hyperText, maxLines);
                    }
                    if (cropped || (userText != null)) {
                        cardBuilder.appendLabel(context.getResources().getString(R.string.more_text), false);
                    }
                } else {
                    // The value full draws up to 1000 lines and never adds the more-text label.
                    cardBuilder.appendHyperText(message.hyperText, 1000);
                }

                // Each attachment gets its own label after the body.
                for (MailApi.MailAttachment attachment : message.attachments) {
                    cardBuilder.appendLabel(MailToString.getAttachmentLabel(context, attachment, false), true);
                }

                builder.setStyle(cardBuilder.build());
            } else if ("subject".equals(content)) {
                builder
                        .setContentTitle(MailToString.getFromAndCount(context, account, thread, message))
                        .setContentText(message.subject);
            }

            if (stack) {
                builder.setGroup("WearMail/" + account);
            }
            setVibrationAndSound(context, account, message, builder);
        }

        try {
            // Uses the same id formula as removeThread, so a new post replaces the thread's
            // earlier card.
            nm.notify(thread.id.hashCode() % 65000, builder.build());
        } catch (RuntimeException e) {
            // Failures while posting the notification are ignored
            if (e.getMessage() != null && e.getMessage().contains("bad array lengths")) {
            }
        }
    }

    /**
     * The vibration pattern goes onto the builder, while the sound call runs now, before the
     * notification is posted; pattern, sound resource and volume are all chosen per account and
     * message.
     */
    private static void setVibrationAndSound(Context context, String account, MailApi.MailMessage message, NotificationCompat.Builder builder) {
        VibrationAndSound.setCardVibratePattern(
                context,
                builder,
                AccountSettings.vibrateCardPattern(context, account, message));
        VibrationAndSound.playNotificationSound(
                context,
                AccountSettings.soundResource(context, account, message),
                AccountSettings.soundVolume(context, account, message));
    }
}
