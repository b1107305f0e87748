package com.jalnetra.wearmail;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearActions;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ExecutionQueue;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Watch-side entry point to the phone's mail data. Every public method packs its arguments into a
 * Serializable selector or action object and hands it to PhoneData or PhoneActions, so all fields
 * of those nested classes must stay serializable.
 */
public class MailApi {

    public static final String COMPOSE_MAIL_COMPLICATION = "COMPOSE_MAIL_COMPLICATION";
    public static final String UNREAD_MAILS_COMPLICATION = "UNREAD_MAILS_COMPLICATION";

    private static MailApi instance;
    /**
     * Returns null until init or the constructor has run. If several instances are built, the last
     * one constructed wins.
     */
    public static MailApi getInstance() { return instance; }

    /**
     * The new object is not kept here; the constructor stores itself in the static instance field.
     */
    public static void init(Context context) {
        new MailApi(context);
    }

    public MailApi(final Context context) {
        // Assigned before any registration or query below, so callbacks fired during construction
        // already see this instance through getInstance.
        instance = this;

        this.context = context;
        // Each selector class that this class later passes to PhoneData.query, get or reload is
        // registered here with its own parameters. The search and attachment selectors get zeros
        // throughout.
        PhoneData.register(context, FavoriteContactsSelector.class, true, 5, 50, DateUtils.DAY_IN_MILLIS);
        PhoneData.register(context, SearchContactsSelector.class, true, 0, 0, 0L);
        PhoneData.register(context, AccountsSelector.class, true, 1, 1, Long.MAX_VALUE);
        PhoneData.register(context, InboxSelector.class, true, 5, 50, Long.MAX_VALUE);
        PhoneData.register(context, SearchSelector.class, false, 0, 0, 0L);
        PhoneData.register(context, AttachmentDetailsSelector.class, false, 0, 0, 0L);

        // Shows the first count inbox threads as cards and removes the cards of all other threads.
        // For example, with 8 threads and count 3, threads 0 to 2 are shown and 3 to 7 removed. A
        // count of 0 or less removes every card.
        WearActions.register(context, ShowDemoCardsAction.class, new ExecutionQueue(), new WearActions.WearActionExecutor<ShowDemoCardsAction>() {
            @Override
            public void execute(String node, ShowDemoCardsAction actionData) throws Exception {
                InboxSelector selector = new InboxSelector();
                selector.account = actionData.account;
                // Reads the inbox synchronously, with a fresh empty list passed as the default.
                ArrayList<MailThread> threads = PhoneData.get(context, selector, new ArrayList<MailThread>());

                for (int i = 0; i < threads.size(); i++) {
                    if (i < actionData.count)
                        MailNotification.showThread(context, actionData.account, threads.get(i));
                    else
                        MailNotification.removeThread(context, threads.get(i).id);
                }
            }
        });

        // Once the account list arrives, each account is registered for sync and subscribed to
        // inbox updates.
        this.queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<String>>() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onDataReceived(final ArrayList<String> accounts) {
                // Runs before any inbox query is issued, so it counts whatever getInbox returns at
                // this point.
                updateUnreadMailComplication(accounts);

                for (final String account: accounts) {
                    AccountSettings.registerForSync(context, account);
                    queryInbox(account, new PhoneData.PhoneDataUpdateCallback<ArrayList<MailThread>>() {
                        @Override
                        public Context getContext() {
                            return context;
                        }

                        @Override
                        public void onDataUpdated(ArrayList<MailThread> oldData, ArrayList<MailThread> newData) {
                            // Cards are only reconciled against a previous non-empty snapshot. The
                            // first load (null or empty old data) posts no cards for threads that
                            // already exist.
                            if (oldData != null && oldData.size() > 0)
                                MailNotification.updateNotifications(context, account, oldData, newData);

                            // Recounts across all accounts, not just this one, because the
                            // complication shows a single total.
                            updateUnreadMailComplication(accounts);
                        }
                    });
                }
            }
        });

        // Set up regardless of the account query result.
        ComplicationsData.setIcon(context, COMPOSE_MAIL_COMPLICATION, R.drawable.action_write);
        ComplicationsData.setTapAction(context, COMPOSE_MAIL_COMPLICATION, MailChooseComposeAccountActivity.class);
        // the watch's own launcher; the shared manifest's launch intent is the phone's (PhoneActivity)
        ComplicationsData.setTapAction(context, UNREAD_MAILS_COMPLICATION, MailAccountsActivity.class);
    }

    private Context context;

    /**
     * Counts unread messages, not threads, across all accounts. For example, one thread with 3
     * unread messages and another with 1 gives "4". Calls getInbox synchronously once per account.
     */
    private void updateUnreadMailComplication(ArrayList<String> accounts) {
        int unreadCount = 0;
        for (String account: accounts) {
            for (MailThread thread: getInbox(account))
                for (MailMessage message: thread.messages)
                    if (!message.read)
                        unreadCount++;
        }
        // The count is shown as decimal text, so no unread mail shows "0".
        ComplicationsData.setTextAndIcon(context, UNREAD_MAILS_COMPLICATION, unreadCount + "", R.drawable.action_open_mail);
    }

    public static class AddContactAction implements Serializable {
        public String account;
        public EmailContact contact;
    }
    public void addContact(final String account, final EmailContact contact) {
        AddContactAction action = new AddContactAction();
        action.account = account;
        action.contact = contact;
        PhoneActions.execute(context, action);
    }

    public static class FavoriteContactsSelector implements Serializable {
        public String account;
    }
    public void queryFavoriteContacts(final String account, final PhoneData.PhoneDataCallback<ArrayList<EmailContact>> callback) {
        FavoriteContactsSelector selector = new FavoriteContactsSelector();
        selector.account = account;
        PhoneData.query(context, selector, callback);
    }

    public static class SearchContactsSelector implements Serializable {
        public String account;
        public String searchFilter;
    }
    public void searchContacts(final String account, final String filter, final PhoneData.PhoneDataCallback<ArrayList<EmailContact>> callback) {
        SearchContactsSelector selector = new SearchContactsSelector();
        selector.account = account;
        selector.searchFilter = filter;
        PhoneData.query(context, selector, callback);
    }

    public static class ShowDemoCardsAction implements Serializable {
        public String account;
        public int count;
    }

    public static class AccountsSelector implements Serializable {
    }
    public void queryAccounts(final PhoneData.PhoneDataCallback<ArrayList<String>> callback) {
        PhoneData.query(context, new AccountsSelector(), callback);
    }

    public static class SearchSelector implements Serializable {
        public String account;
        public String searchQuery;
    }
    public void searchThreads(final String account, final String searchQuery, final PhoneData.PhoneDataCallback<ArrayList<MailThread>> callback) {
        SearchSelector selector = new SearchSelector();
        selector.account = account;
        selector.searchQuery = searchQuery;
        PhoneData.query(context, selector, callback);
    }

    // SYNCHRONOUS!
    public static class InboxSelector implements Serializable {
        public String account;
    }
    /**
     * Blocking read of the cached inbox, passing a new empty list as the default.
     */
    public ArrayList<MailThread> getInbox(final String account) {
        InboxSelector selector = new InboxSelector();
        selector.account = account;
        return PhoneData.get(context, selector, new ArrayList<MailThread>());
    }

    /**
     * Unlike getInbox, this delivers the inbox through the callback.
     */
    public void queryInbox(final String account, final PhoneData.PhoneDataCallback<ArrayList<MailThread>> callback) {
        InboxSelector selector = new InboxSelector();
        selector.account = account;
        PhoneData.query(context, selector, callback);
    }

    public void reloadInbox(final String account) {
        InboxSelector selector = new InboxSelector();
        selector.account = account;
        PhoneData.reload(context, selector);
    }

    public static class AttachmentDetailsSelector implements Serializable {
        public String account;
        public String messageId;
        public MailAttachment attachment;
    }
    public static class AttachmentDetailsResult implements Serializable {
        public byte[] thumbnail;
        public String phoneFileUri;
    }
    public void queryAttachmentDetails(final String account, final MailMessage message, final MailAttachment attachment, final PhoneData.PhoneDataCallback<AttachmentDetailsResult> callback) {
        AttachmentDetailsSelector selector = new AttachmentDetailsSelector();
        selector.account = account;
        selector.messageId = message.id;
        selector.attachment = attachment;
        PhoneData.query(context, selector, callback);
    }


    public static class ArchiveAction implements Serializable {
        public String account;
        public String threadId;
    }
    /**
     * The notification card is removed only on success; a timeout or failure leaves it in place.
     * The caller's callback is passed separately and may be null, as dismissThread does.
     */
    public void archiveThread(final String account, final String threadId, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Archive Mail");
        ArchiveAction action = new ArchiveAction();
        action.account = account;
        action.threadId = threadId;
        PhoneActions.execute(context, action, callback, new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                MailNotification.removeThread(context, threadId);
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onFail(String reason) {

            }
        });
    }

    public static class DeleteAction implements Serializable {
        public String account;
        public String threadId;
    }
    /**
     * Same card handling as archiveThread: removed only on success.
     */
    public void deleteThread(final String account, final String threadId, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Delete Mail");
        DeleteAction action = new DeleteAction();
        action.account = account;
        action.threadId = threadId;
        PhoneActions.execute(context, action, callback, new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                MailNotification.removeThread(context, threadId);
            }

            @Override
            public void onTimeout() {

            }

            @Override
            public void onFail(String reason) {

            }
        });
    }

    public static class StarAction implements Serializable {
        public String account;
        public String threadId;
        public String messageId;
    }
    public void starThread(final String account, final String threadId, final String messageId, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Star Mail");
        StarAction action = new StarAction();
        action.account = account;
        action.threadId = threadId;
        action.messageId = messageId;
        PhoneActions.execute(context, action, callback);
    }

    public static class UnstarAction implements Serializable {
        public String account;
        public String threadId;
        public String messageId;
    }
    public void unstarThread(final String account, final String threadId, final String messageId, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Unstar Mail");
        UnstarAction action = new UnstarAction();
        action.account = account;
        action.threadId = threadId;
        action.messageId = messageId;
        PhoneActions.execute(context, action, callback);
    }

    public void removeCard(String threadId) {
        MailNotification.removeThread(context, threadId);
    }

    /**
     * The two settings are checked independently, so both may apply. The thread is then marked
     * read and archived as two separate phone actions.
     */
    public void dismissThread(String account, String threadId) {
        Analytics.logEvent(context, "Mail", "Dismiss Mail Card");

        if (AccountSettings.markCardsAsRead(context, account))
            markThreadAsRead(account, threadId);
        if (AccountSettings.archiveCardsAsRead(context, account))
            archiveThread(account, threadId, null);
    }

    /**
     * The card is removed first and unconditionally. The read state is changed only if the setting
     * allows it.
     */
    public void openThread(String account, MailThread thread) {
        MailNotification.removeThread(context, thread.id);

        if (AccountSettings.markAsRead(context, account)) {
            boolean hasUnread = false;
            // The mark-read action is sent only when at least one message is still unread, so
            // already-read threads cause no phone action.
            for (MailMessage message : thread.messages)
                if (!message.read)
                    hasUnread = true;
            if (hasUnread)
                markThreadAsRead(account, thread.id);
        }
    }

    public static class MarkReadAction implements Serializable {
        public String account;
        public String threadId;
    }
    /**
     * Fire-and-forget: no callback and no explicit timeout.
     */
    public void markThreadAsRead(final String account, final String threadId) {
        MarkReadAction action = new MarkReadAction();
        action.account = account;
        action.threadId = threadId;
        PhoneActions.execute(context, action);
    }

    public static class MarkAllThreadsReadAction implements Serializable {
        public String account;
        /**
         * Despite its name, this field holds whole thread objects rather than ids, and all of them
         * are serialized into the action.
         */
        public ArrayList<MailThread> threadIds;
    }
    public void markAllThreadsAsRead(final String account, final ArrayList<MailThread> threadIds, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Mark All Threads Read");
        MarkAllThreadsReadAction action = new MarkAllThreadsReadAction();
        action.account = account;
        action.threadIds = threadIds;
        // Passes an explicit timeout of 60000, a third of the value used by send, reply and
        // forward.
        PhoneActions.execute(context, action, 60000, callback);
    }

    public static class SendAction implements Serializable {
        public String account;
        public MailAddress address;
        public String subject;
        public String text;
        public String signature;
        public String attachedPhoneFileUri;
    }
    public void sendMessage(final String account, final MailAddress address, final String subject, final String text, final String signature, final Uri attachedPhoneFileUri, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Send Mail");
        SendAction action = new SendAction();
        action.account = account;
        action.address = address;
        action.subject = subject;
        action.text = text;
        action.signature = signature;
        // android.net.Uri is not Serializable, so it travels as a string. A null Uri stays null.
        action.attachedPhoneFileUri = attachedPhoneFileUri == null ? null : attachedPhoneFileUri.toString();
        // The send, reply and forward actions all use the same timeout of 180000.
        PhoneActions.execute(context, action, 180000, callback);
    }

    public static class ReplyAction implements Serializable {
        public String account;
        public String threadId;
        public String messageId;
        public boolean replyAll;
        public String subject;
        public String text;
        public String signature;
        public String quoteText;
    }
    public void replyMessage(final String account, final String threadId, final String messageId, final boolean replyAll, final String subject, final String text, final String signature, final String quoteText, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Reply Mail");
        ReplyAction action = new ReplyAction();
        action.account = account;
        action.threadId = threadId;
        action.messageId = messageId;
        action.replyAll = replyAll;
        action.subject = subject;
        action.text = text;
        action.signature = signature;
        action.quoteText = quoteText;
        PhoneActions.execute(context, action, 180000, callback);
    }

    public static class ForwardAction implements Serializable {
        public String account;
        public String threadId;
        public String messageId;
        public MailAddress address;
        public String subject;
        public String text;
        public String signature;
        public String quoteText;
    }
    public void forwardMessage(final String account, final String threadId, final String messageId, final MailAddress address, final String subject, final String text, final String signature, final String quoteText, final PhoneActions.PhoneActionCallback callback) {
        Analytics.logEvent(context, "Mail", "Forward Mail");
        ForwardAction action = new ForwardAction();
        action.account = account;
        action.threadId = threadId;
        action.messageId = messageId;
        action.address = address;
        action.subject = subject;
        action.text = text;
        action.signature = signature;
        action.quoteText = quoteText;
        PhoneActions.execute(context, action, 180000, callback);
    }

    public static class MailAttachment implements Serializable {
        public String id;
        public String fileName;
        public String mimeType;
        public long size;
    }

    public static class MailAddress implements Serializable {
        /**
         * Defaults to empty strings rather than null.
         */
        public String name = "";
        public String email = "";
    }

    public static class MailMessage implements Serializable {
        public String id = "";
        public MailAddress from = new MailAddress();
        public List<MailAddress> to = new ArrayList<>();
        public List<MailAddress> cc = new ArrayList<>();
        public long time = 0;
        public String subject = "";
        /**
         * Both flags default to true. A message whose read flag is never set counts as read, both
         * in the unread complication and in openThread.
         */
        public boolean read = true;
        public boolean starred = true;
        public List<String> categories = new ArrayList<>();

        public String snippet = "";
        public String hyperText = "";
        public List<MailAttachment> attachments = new ArrayList<>();
    }

    public static class MailThread implements Serializable {
        public String id = "";
        /**
         * Starts at zero rather than null.
         */
        public BigInteger historyId = BigInteger.ZERO;
        public List<MailMessage> messages = new ArrayList<>();
    }

    public static class EmailContact implements Serializable {
        public String name;
        public String email;
        public boolean exists;
        public byte[] thumbnail;
    }

}
