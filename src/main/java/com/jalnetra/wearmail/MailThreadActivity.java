/*
 * Displays one mail thread on the watch and handles actions on it. The chosen message is shown in
 * full, and every other message in the thread appears as a tappable header. onCreate and
 * onNewIntent both go through onNewThread, which resets all per-thread state and picks an
 * attachment auto-load policy. It then calls refresh, which rebuilds the action drawer and the
 * content list. Attachment details are requested asynchronously and cached in maps keyed by
 * attachment id, so a rebuild reuses them. A successful reply, reply-all or forward closes the
 * screen.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.BitmapHelper;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.ActivityDrawer;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormCustomView;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormSeparator;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class MailThreadActivity extends WearActivityBase {
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_THREAD = "EXTRA_THREAD";
    private static final String EXTRA_SHOW_ATTACHMENT = "EXTRA_SHOW_ATTACHMENT";
    /**
     * One request code is shared by reply, reply-all and forward, so onActivityResult handles all
     * three the same way.
     */
    private static final int REQUEST_CODE_REPLY_FORWARD = 78487;

    private String account;
    /**
     * The current message must be one of thread.messages, because setContent finds the message to
     * expand by comparing ids.
     */
    private MailApi.MailThread thread;
    private MailApi.MailMessage message;
    /**
     * showAttachments comes from the start intent, loadAllAttachments and loadSmallAttachments
     * decide which thumbnails load without a tap, and expandQuotedText switches from the
     * user-written part to the full body.
     */
    private boolean showAttachments, loadAllAttachments, loadSmallAttachments, expandQuotedText;
    /**
     * Holds the ids of attachments whose details were already requested, so each attachment is
     * queried at most once per thread.
     */
    private Set<String> loadedAttchments;
    /**
     * The URI and thumbnail caches persist across refreshes. The two view maps are refilled on
     * each rebuild, so a late result updates the views currently on screen.
     */
    private Map<String, Uri> attachmentUris;
    private Map<String, Bitmap> attachmentThumbnails;
    private Map<String, FormImageView> attachmentThumbnailViews;
    private Map<String, FormTextView> attachmentTitleViews;
    private FormActivityLayout contentLayout;
    private FormTitleView titleView;

    public static Intent getStartIntent(Context context, String account, MailApi.MailThread thread, boolean showAttachment) {
        Intent intent = new Intent(context, MailThreadActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_SHOW_ATTACHMENT, showAttachment);
        // The thread is stored through IntentHelper, and onNewThread reads it back with
        // IntentHelper.getObject under the same key.
        IntentHelper.putExtra(intent, EXTRA_THREAD, thread);
        return intent;
    }

    public static PendingIntent getStartPendingIntent(Context context, String account, MailApi.MailThread thread, boolean showAttachment) {
        // Android matches PendingIntents without comparing extras, and flags 0 would reuse an
        // existing match with its old extras. A fresh random request code keeps this intent
        // separate from earlier ones, so it opens the thread it was built for.
        return PendingIntent.getActivity(context, new Random().nextInt(), getStartIntent(context, account, thread, showAttachment), 0);
    }

    public static void show(Activity parent, String account, MailApi.MailThread thread) {
        // Opened from inside the app, the screen does not focus attachments; only a start intent
        // with showAttachment true does that.
        parent.startActivity(getStartIntent(parent, account, thread, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logPageView(this, "Mail", "Show mail");
        // The layout is created once per activity; onNewThread clears and refills it for each
        // thread.
        contentLayout = new FormActivityLayout(this);
        setContentView(contentLayout);
        onNewThread(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an intent reaches the running instance, the screen is rebuilt from scratch for the
        // thread that intent carries.
        onNewThread(intent);
    }

    private void onNewThread(Intent intent) {
        account = intent.getStringExtra(EXTRA_ACCOUNT);
        thread = (MailApi.MailThread)IntentHelper.getObject(intent, EXTRA_THREAD);
        // The thread must hold at least one message; the newest (last) message is expanded by
        // default.
        message = thread.messages.get(thread.messages.size() - 1);
        MailApi.getInstance().openThread(account, thread);
        showAttachments = intent.getBooleanExtra(EXTRA_SHOW_ATTACHMENT, false);
        // Every flag and cache is reset here, so a reused instance keeps no thumbnails, URIs or
        // expansion state from the previous thread.
        loadAllAttachments = false;
        loadSmallAttachments = false;
        expandQuotedText = false;
        loadedAttchments = new HashSet<String>();
        attachmentUris = new HashMap<String, Uri>();
        attachmentThumbnails = new HashMap<String, Bitmap>();
        attachmentThumbnailViews = new HashMap<String, FormImageView>();
        attachmentTitleViews = new HashMap<String, FormTextView>();
        // A screen opened to show attachments loads every thumbnail, whatever the account's
        // auto-load setting.
        if (showAttachments) {
            loadAllAttachments = true;
        } else {
            // "all" loads every thumbnail, and "small" loads those under 100000 in size. "wifi"
            // and "small" also watch connectivity and switch to loading everything once the phone
            // is on Wi-Fi. Any other value loads nothing until the user taps.
            String autoLoadAttachments = AccountSettings.autoLoadAttachments(this, account);
            if ("all".equals(autoLoadAttachments)) {
                loadAllAttachments = true;
            } else if ("small".equals(autoLoadAttachments)) {
                loadSmallAttachments = true;
            }
            if ("wifi".equals(autoLoadAttachments) || "small".equals(autoLoadAttachments)) {
                ConnectivityStatus.checkConnectivity(this, new ConnectivityStatus.ConnectivityCallback() {
                    @Override
                    public void onConnectivityChanged() {
                        if (ConnectivityStatus.hasPhoneWifi(MailThreadActivity.this)) {
                            loadAllAttachments = true;
                            // Rebuilds without scrolling, so the new thumbnails appear without
                            // moving the user's current position.
                            refresh(false);
                        }
                    }
                });
            }
        }
        // The first build scrolls to the expanded message, or to the first attachment when opened
        // for attachments.
        refresh(true);
    }

    /**
     * Called after every state change; it recreates both the drawer and the content, so no view is
     * patched in place except the title and star item.
     */
    private void refresh(boolean scrollToMessage) {
        setActions();
        setContent(scrollToMessage);
    }

    private void setActions() {
        // Counts To and Cc recipients together. With one To and one Cc the sum is 2 and reply-all
        // is offered; with a single To and no Cc it is not.
        boolean hasReplyAll = (message.to.size() + message.cc.size() > 1);
        ActivityDrawer drawer = contentLayout.getDrawer();
        // Clearing first stops refreshes from stacking duplicate items in the drawer.
        drawer.clearActions();
        ActivityActionDrawerItem replyAllAction = null;
        ActivityActionDrawerItem replyAction = null;
        ActivityActionDrawerItem forwardAction = null;
        ActivityActionDrawerItem starUnstarAction = null;
        ActivityActionDrawerItem archiveAction = null;
        ActivityActionDrawerItem deleteAction = null;
        ActivityActionDrawerItem vibrateSettingsAction = null;
        // Each named layout adds the same items in a different order, and the order of addAction
        // calls sets their position in the drawer. The four "old" layouts add no star item, which
        // leaves starUnstarAction null.
        String actionsSetting = AccountSettings.getMailActions(this, account);
        if ("default".equals(actionsSetting)) {
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            archiveAction = drawer.addAction();
            deleteAction = drawer.addAction();
            starUnstarAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("default2".equals(actionsSetting)) {
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            deleteAction = drawer.addAction();
            archiveAction = drawer.addAction();
            starUnstarAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("reversed".equals(actionsSetting)) {
            starUnstarAction = drawer.addAction();
            archiveAction = drawer.addAction();
            deleteAction = drawer.addAction();
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("reversed2".equals(actionsSetting)) {
            starUnstarAction = drawer.addAction();
            deleteAction = drawer.addAction();
            archiveAction = drawer.addAction();
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("oldDefault".equals(actionsSetting)) {
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            archiveAction = drawer.addAction();
            deleteAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("oldDefault2".equals(actionsSetting)) {
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            deleteAction = drawer.addAction();
            archiveAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("oldReversed".equals(actionsSetting)) {
            archiveAction = drawer.addAction();
            deleteAction = drawer.addAction();
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        } else if ("oldReversed2".equals(actionsSetting)) {
            deleteAction = drawer.addAction();
            archiveAction = drawer.addAction();
            if (hasReplyAll) {
                replyAllAction = drawer.addAction();
            }
            replyAction = drawer.addAction();
            forwardAction = drawer.addAction();
            vibrateSettingsAction = drawer.addAction();
        }

        // replyAllAction was created only when hasReplyAll holds, so the same test guards its
        // setup.
        if (hasReplyAll) {
            replyAllAction.setAction(R.drawable.action_reply_all, R.string.reply_all, new ActivityActionDrawerItem.OnActionListener() {
                @Override
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                public void onClick() {
                    MailComposeActivity.replyAll(MailThreadActivity.this, REQUEST_CODE_REPLY_FORWARD, account, thread, message);
                }
            });
        }
        replyAction.setAction(R.drawable.action_reply, R.string.reply, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                MailComposeActivity.reply(MailThreadActivity.this, REQUEST_CODE_REPLY_FORWARD, account, thread, message);
            }
        });
        forwardAction.setAction(R.drawable.action_forward, R.string.forward, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                // Forwarding goes through the recipient chooser first, using the same request code
                // so a completed forward also closes this screen.
                MailChooseRecipientActivity.forward(MailThreadActivity.this, REQUEST_CODE_REPLY_FORWARD, account, thread, message);
            }
        });
        // The star item is configured by a helper so it can reconfigure itself after each toggle.
        refreshStarUnstarAction(starUnstarAction, message.starred);
        // Archiving runs on the phone through the callback. Success closes the screen, and a
        // timeout or failure leaves it open and unchanged.
        archiveAction.setPhoneAction(R.drawable.action_archive, R.string.archive, R.string.archiving, new ActivityActionDrawerItem.OnPhoneActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                MailApi.getInstance().archiveThread(account, thread.id, callback);
            }

            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onFail(String msg) {
            }
        });
        // Delete is set up through setDelayedPhoneAction, unlike archive. On success it also
        // closes the screen.
        deleteAction.setDelayedPhoneAction(R.drawable.action_delete, R.string.delete, R.string.deleting, new ActivityActionDrawerItem.OnPhoneActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                MailApi.getInstance().deleteThread(account, thread.id, callback);
            }

            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onFail(String msg) {
            }
        });
        vibrateSettingsAction.setAction(R.drawable.action_vibrate, R.string.notification_settings, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                // Opens the notification settings for the currently expanded message, not for the
                // whole thread.
                MailVibrateSettingsActivity.show(MailThreadActivity.this, account, message);
            }
        });
    }

    /**
     * On a successful toggle, the item re-registers itself with the opposite state, so repeated
     * taps alternate between star and unstar. It does nothing when the chosen layout has no star
     * item.
     */
    private void refreshStarUnstarAction(final ActivityActionDrawerItem starUnstarAction, final boolean starred) {
        if (starUnstarAction != null) {
            if (starred) {
                starUnstarAction.setPhoneAction(R.drawable.action_unstar, R.string.starred, R.string.unstarring, new ActivityActionDrawerItem.OnPhoneActionListener() {
                    @Override
                    public boolean onInterceptDelay() {
                        return false;
                    }

                    @Override
                    public void onExecute(PhoneActions.PhoneActionCallback callback) {
                        // Unstarring targets both the thread and the expanded message's id.
                        MailApi.getInstance().unstarThread(account, thread.id, message.id, callback);
                    }

                    @Override
                    public void onSuccess() {
                        // Updating the local model keeps the new state when a later refresh
                        // rebuilds the drawer from message.starred.
                        message.starred = false;
                        refreshStarUnstarAction(starUnstarAction, !starred);
                        // Redraws the title without the star prefix; it does not rebuild the rest
                        // of the content.
                        refreshTitle(false);
                    }

                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                });
            } else {
                starUnstarAction.setPhoneAction(R.drawable.action_star, R.string.star, R.string.starring, new ActivityActionDrawerItem.OnPhoneActionListener() {
                    @Override
                    public boolean onInterceptDelay() {
                        return false;
                    }

                    @Override
                    public void onExecute(PhoneActions.PhoneActionCallback callback) {
                        MailApi.getInstance().starThread(account, thread.id, message.id, callback);
                    }

                    @Override
                    public void onSuccess() {
                        // Mirrors the unstar branch: the local flag is set, and the item flips to
                        // offer unstarring.
                        message.starred = true;
                        refreshStarUnstarAction(starUnstarAction, !starred);
                        refreshTitle(true);
                    }

                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                });
            }
        }
    }

    private void setContent(boolean scrollToMessage) {
        // Clears all views and rebuilds them in thread order. Only the message whose id matches
        // the current one is expanded; all others become collapsed headers.
        contentLayout.clearViews();
        for (MailApi.MailMessage m : thread.messages) {
            if (m.id.equals(message.id)) {
                appendExpandedMessage(scrollToMessage);
            } else {
                appendMessageHeader(m);
            }
        }
    }

    private void appendMessageHeader(final MailApi.MailMessage messageHeader) {
        // Inflated with no parent, because the view is placed inside a FormCustomView below.
        View view = LayoutInflater.from(this).inflate(R.layout.message_list_item, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a header makes it the expanded message, collapses its quoted text, and
                // rebuilds with scrolling. Attachment caches stay, since they are keyed by
                // attachment id.
                message = messageHeader;
                expandQuotedText = false;
                refresh(true);
            }
        });
        TextView fromView = (TextView)view.findViewById(R.id.messageListItemFrom);
        TextView snippetView = (TextView)view.findViewById(R.id.messageListItemSnippet);
        TextView dateView = (TextView)view.findViewById(R.id.messageListItemDate);
        TextView dateViewUnread = (TextView)view.findViewById(R.id.messageListItemDateUnread);

        fromView.setText(MailToString.getShortFrom(this, account, messageHeader));
        snippetView.setText(messageHeader.snippet);
        boolean isRead = messageHeader.read;
        CharSequence dateString = MailToString.getShortDate(this, messageHeader);
        dateView.setText(dateString);
        dateViewUnread.setText(dateString);
        // Both date views hold the same text, and exactly one is visible: the plain one for read
        // messages and the unread style otherwise.
        dateView.setVisibility(isRead ? View.VISIBLE : View.GONE);
        dateViewUnread.setVisibility(isRead ? View.GONE : View.VISIBLE);

        FormCustomView headerView = new FormCustomView(this);
        headerView.setContentView(view);
        contentLayout.appendView(headerView);
    }

    private void appendExpandedMessage(boolean scrollToMessage) {
        // Kept in a field so refreshTitle can update it after a star toggle without a full
        // rebuild.
        titleView = new FormTitleView(this);
        contentLayout.appendView(titleView, true);
        String title = MailToString.getFrom(this, account, message);
        titleView.setTitle(title, MailToString.getDateAndTo(this, account, thread, message), R.drawable.ic_notification_2, getResources().getColor(R.color.colorPrimaryDark));
        // When opened to show attachments, the first attachment takes the scroll position instead
        // of the title.
        if (scrollToMessage && !showAttachments) {
            titleView.show();
        }

        FormTextView subjectView = new FormTextView(this);
        contentLayout.appendView(subjectView);
        subjectView.setText(message.subject);

        contentLayout.appendView(new FormSeparator(this));

        String userText = MailToString.getUserHyperText(message);
        // Shows only the user-written part plus a "more" item while quoted text is collapsed. If
        // no such part is available (null), the full body is shown.
        if (!expandQuotedText && userText != null) {
            FormTextView messageView = new FormTextView(this);
            contentLayout.appendView(messageView);
            messageView.setHyperText(userText, null);

            FormTextView expandView = new FormTextView(this);
            contentLayout.appendView(expandView);
            expandView.setLabel(getString(R.string.more_text));
            expandView.setOnActionListener(new FormTextView.OnActionListener() {
                @Override
                public void onClick() {
                    // Expanding keeps the scroll position (refresh(false)), so the user stays near
                    // the text they were reading.
                    expandQuotedText = true;
                    refresh(false);
                }
            });
        } else {
            FormTextView messageView = new FormTextView(this);
            contentLayout.appendView(messageView);
            messageView.setHyperText(message.hyperText, null);
        }

        // The index advances only when showAttachments is set, so only the first attachment is
        // focused and scrolled to.
        int attachmentIndex = 0;
        for (final MailApi.MailAttachment attachment : message.attachments) {
            // only the first attachment is focused when opened to show attachments
            boolean showThisAttachment = false;
            if (showAttachments) {
                if (attachmentIndex++ == 0) {
                    showThisAttachment = true;
                }
            }

            // A thumbnail view is appended for every attachment; types other than images and PDFs
            // leave it empty.
            FormImageView attachmentThumbnailView = new FormImageView(this);
            contentLayout.appendView(attachmentThumbnailView, showThisAttachment);
            if (scrollToMessage && showThisAttachment) {
                attachmentThumbnailView.show();
            }

            final FormTextView attachmentTitleView = new FormTextView(this);
            contentLayout.appendView(attachmentTitleView);

            // Only images and PDFs get thumbnails and tap actions; other attachments show just
            // their label.
            if (!isImage(attachment) && !isPdf(attachment)) {
                attachmentTitleView.setLabel(MailToString.getAttachmentLabel(this, attachment, false));
            } else {
                // Registering the views by id lets an asynchronous result fill them in. Each
                // rebuild replaces the entries for the same id with the new views.
                attachmentThumbnailViews.put(attachment.id, attachmentThumbnailView);
                attachmentTitleViews.put(attachment.id, attachmentTitleView);

                attachmentTitleView.setOnActionListener(new FormTextView.OnActionListener() {
                    @Override
                    public void onClick() {
                        // A tap starts a load only when no thumbnail is cached. The label is given
                        // true while a load is pending and false once it is done.
                        if (!attachmentThumbnails.containsKey(attachment.id)) {
                            attachmentTitleView.setLabel(MailToString.getAttachmentLabel(MailThreadActivity.this, attachment, true));
                            loadAttachmentThumbnail(attachment);
                        }
                    }
                });

                attachmentThumbnailView.setOnActionListener(new FormImageView.OnActionListener() {
                    @Override
                    public void onClick() {
                        // The phone file URI arrives together with the thumbnail, so a tap before
                        // the details are received does nothing.
                        Uri phoneFileUri = attachmentUris.get(attachment.id);
                        if (phoneFileUri != null) {
                            if (isImage(attachment)) {
                                WearIntents.openPhoto(MailThreadActivity.this, phoneFileUri);
                            } else {
                                WearIntents.openPdfDocument(MailThreadActivity.this, phoneFileUri);
                            }
                        }
                    }
                });

                // A cached thumbnail is shown directly on rebuild, without another query.
                Bitmap bitmap = attachmentThumbnails.get(attachment.id);
                if (bitmap != null) {
                    attachmentTitleView.setLabel(MailToString.getAttachmentLabel(this, attachment, false));
                    attachmentThumbnailView.setImage(bitmap, 100);
                } else if (loadAllAttachments || (loadSmallAttachments && attachment.size < 100000L)) {
                    attachmentTitleView.setLabel(MailToString.getAttachmentLabel(this, attachment, true));
                    loadAttachmentThumbnail(attachment);
                } else {
                    attachmentTitleView.setLabel(MailToString.getAttachmentLabel(this, attachment, false));
                }
            }
        }
    }

    private void refreshTitle(boolean starred) {
        // Builds the title from the sender's name, prefixing a star when starred, so "Ana" becomes
        // "★Ana". The date-and-recipient line is recomputed each time.
        String title = message.from.name;
        if (starred) {
            title = "\u2605" + title;
        }
        this.titleView.setTitle(title, MailToString.getDateAndTo(this, account, thread, message),
                R.drawable.ic_notification_2, getResources().getColor(R.color.colorPrimaryDark));
        // Forces a redraw, so the changed title shows without rebuilding the content list.
        this.titleView.invalidate();
    }

    private boolean isPdf(MailApi.MailAttachment attachment) {
        // Requires the exact PDF MIME type, while images match any "image/" subtype such as
        // "image/png".
        return attachment.mimeType.equals("application/pdf");
    }

    private boolean isImage(MailApi.MailAttachment attachment) {
        return attachment.mimeType.startsWith("image/");
    }

    private void loadAttachmentThumbnail(final MailApi.MailAttachment attachment) {
        // Recording the id before the request stops a rebuild or a second tap from sending a
        // duplicate query while the first is pending.
        if (!loadedAttchments.contains(attachment.id)) {
            loadedAttchments.add(attachment.id);
            MailApi.getInstance().queryAttachmentDetails(account, message, attachment, new PhoneData.PhoneDataCallback<MailApi.AttachmentDetailsResult>() {
                @Override
                public Context getContext() {
                    return MailThreadActivity.this;
                }

                @Override
                public void onDataReceived(MailApi.AttachmentDetailsResult data) {
                    // Converts 150 dp to pixels for the square target size; at density 2.0 this
                    // gives 300, passed as both width and height.
                    int size = (int)(getResources().getDisplayMetrics().density * 150f);
                    Bitmap bitmap = BitmapHelper.scale(BitmapFactory.decodeByteArray(data.thumbnail, 0, data.thumbnail.length), size, size);
                    // Both caches are filled before the views are touched, so a rebuild that
                    // happens later still finds the thumbnail and the file URI.
                    attachmentThumbnails.put(attachment.id, bitmap);
                    attachmentUris.put(attachment.id, Uri.parse(data.phoneFileUri));
                    // Views are looked up when the result arrives, not when the request is made,
                    // so the views currently on screen get the image.
                    FormImageView attachmentThumbnailView = attachmentThumbnailViews.get(attachment.id);
                    if (attachmentThumbnailView != null) {
                        attachmentThumbnailView.setImage(bitmap, 100);
                    }
                    FormTextView attachmentTitleView = attachmentTitleViews.get(attachment.id);
                    if (attachmentTitleView != null) {
                        attachmentTitleView.setLabel(MailToString.getAttachmentLabel(MailThreadActivity.this, attachment, false));
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a reply or forward that returns RESULT_OK closes the thread; a cancelled compose
        // returns here unchanged.
        if (requestCode == REQUEST_CODE_REPLY_FORWARD && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
