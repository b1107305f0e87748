/*
 * Builds and runs a watch screen for writing an email in one of five modes: compose, reply, reply
 * all, forward or share. Static launchers pack the account, the action and an optional thread,
 * message and address into an Intent. onCreate reads them back, works out the recipients, subject,
 * body, signature and quote text, and builds a form of editable fields. Sending goes through a
 * drawer action that calls the matching MailApi method with the fields' current text. On success
 * the activity returns RESULT_OK and finishes, so launchers and onCreate must agree on the extra
 * keys and action strings.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormEditText;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormSeparator;
import com.jalnetra.wearlibrary.wear.views.FormTextView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;
import com.jalnetra.wearlibrary.wear.views.Keyboard;
import com.jalnetra.wearmail.MailApi.MailAddress;
import com.jalnetra.wearmail.MailApi.MailMessage;
import com.jalnetra.wearmail.MailApi.MailThread;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MailComposeActivity extends WearActivityBase {
    /**
     * Extra keys are shared by the launchers, which write them, and onCreate, which reads them, so
     * a key must keep the same value on both sides.
     */
    private final static String EXTRA_ACTION = "EXTRA_ACTION";
    private final static String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private final static String EXTRA_THREAD = "EXTRA_THREAD";
    private final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private final static String EXTRA_ADDRESS = "EXTRA_ADDRESS";

    /**
     * onCreate compares these with equals, so a missing or unknown action falls through to plain
     * compose behaviour: empty subject and body, and a send with no file.
     */
    private final static String ACTION_REPLY_ALL = "ACTION_REPLY_ALL";
    private final static String ACTION_REPLY = "ACTION_REPLY";
    private final static String ACTION_FORWARD = "ACTION_FORWARD";
    private final static String ACTION_COMPOSE = "ACTION_COMPOSE";
    private final static String ACTION_SHARE = "ACTION_SHARE";

    /**
     * Root form that onCreate sets as the content view; the send button is added to its drawer.
     */
    private FormActivityLayout layout;

    /**
     * Takes parameters, unlike Activity.getIntent(), which onCreate uses to read the launch
     * intent. Each launcher passes null for the thread, message or address its mode does not use.
     */
    private static Intent getIntent(Context context, String account, MailThread thread,
                                    MailMessage message, MailAddress address, String action) {
        Intent intent = new Intent(context, MailComposeActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_ACTION, action);
        IntentHelper.putExtra(intent, EXTRA_THREAD, thread);
        IntentHelper.putExtra(intent, EXTRA_MESSAGE, message);
        IntentHelper.putExtra(intent, EXTRA_ADDRESS, address);
        return intent;
    }

    /**
     * A fresh random request code keeps this PendingIntent apart from earlier ones. Intents that
     * differ only in extras count as equal, so a fixed code would hand back the first thread's
     * extras. Text filled in through RemoteInput arrives in the same intent and becomes the reply
     * body.
     */
    public static PendingIntent getReplyAllPendingIntent(Context context, String account,
                                                         MailThread thread, MailMessage message) {
        Intent intent = getIntent(context, account, thread, message, null, ACTION_REPLY_ALL);
        return PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
    }

    public static PendingIntent getReplyPendingIntent(Context context, String account,
                                                      MailThread thread, MailMessage message) {
        Intent intent = getIntent(context, account, thread, message, null, ACTION_REPLY);
        return PendingIntent.getActivity(context, new Random().nextInt(), intent, 0);
    }

    /**
     * Keys for a file that lives on the phone; shareStandalone uses Intent.EXTRA_STREAM for the
     * file instead but reuses the thumbnail key.
     */
    private final static String EXTRA_PHONE_FILE_URI = "EXTRA_PHONE_FILE_URI";
    private final static String EXTRA_PHONE_FILE_THUMBNAIL = "EXTRA_PHONE_FILE_THUMBNAIL";

    /**
     * The result reaches the parent's onActivityResult under requestCode, with RESULT_OK only
     * after a successful send.
     */
    public static void share(Activity parent, int requestCode, String account, MailAddress address,
                             String subject, String text, Uri phoneFileUri,
                             byte[] phoneFileThumbnail) {
        Intent intent = getIntent(parent, account, null, null, address, ACTION_SHARE);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
        intent.putExtra(EXTRA_PHONE_FILE_THUMBNAIL, phoneFileThumbnail);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Like share, but the file lives on the watch and goes under Intent.EXTRA_STREAM.
     */
    public static void shareStandalone(Activity parent, int requestCode, String account, MailAddress address,
                                       String subject, String text, Uri wearFileUri,
                                       byte[] fileThumbnail) {
        Intent intent = getIntent(parent, account, null, null, address, ACTION_SHARE);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, wearFileUri);
        intent.putExtra(EXTRA_PHONE_FILE_THUMBNAIL, fileThumbnail);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Needs no thread or message; the address, if any, seeds the recipient line.
     */
    public static void compose(Activity parent, int requestCode, String account, MailAddress address) {
        Intent intent = getIntent(parent, account, null, null, address, ACTION_COMPOSE);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * Thread and message must be non-null for both reply modes, since onCreate reads the message's
     * subject, time and sender, and the send step reads both ids.
     */
    public static void replyAll(Activity parent, int requestCode, String account, MailThread thread,
                                MailMessage message) {
        Intent intent = getIntent(parent, account, thread, message, null, ACTION_REPLY_ALL);
        parent.startActivityForResult(intent, requestCode);
    }

    public static void reply(Activity parent, int requestCode, String account, MailThread thread,
                             MailMessage message) {
        Intent intent = getIntent(parent, account, thread, message, null, ACTION_REPLY);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * The address is the new recipient, while the thread and message identify what is forwarded;
     * neither may be null.
     */
    public static void forward(Activity parent, int requestCode, String account, MailThread thread,
                               MailMessage message, MailAddress address) {
        Intent intent = getIntent(parent, account, thread, message, address, ACTION_FORWARD);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logPageView(this, "Mail", "Show compose mail");

        Intent intent = getIntent();
        final String account = intent.getStringExtra(EXTRA_ACCOUNT);
        final String action = intent.getStringExtra(EXTRA_ACTION);

        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String remoteInput = "";
        // The result bundle is looked up under Intent.EXTRA_TEXT, so a RemoteInput must use that
        // key to fill the body. A null bundle or missing entry leaves the body empty.
        if (RemoteInput.getResultsFromIntent(intent) != null &&
                RemoteInput.getResultsFromIntent(intent).getCharSequence(Intent.EXTRA_TEXT) != null)
            remoteInput = RemoteInput.getResultsFromIntent(intent)
                    .getCharSequence(Intent.EXTRA_TEXT).toString();
        // a file shared on the watch (shareStandalone) comes under EXTRA_STREAM
        final Uri sharedPhoneFileUri = intent.hasExtra(EXTRA_PHONE_FILE_URI) ? intent.<Uri>getParcelableExtra(EXTRA_PHONE_FILE_URI)
                : intent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM);

        // Both reply modes count as a reply. Only the recipient lookup and the send call tell
        // reply from reply all.
        boolean isReply = ACTION_REPLY_ALL.equals(action) || ACTION_REPLY.equals(action);
        boolean isForward = ACTION_FORWARD.equals(action);
        boolean isShare = ACTION_SHARE.equals(action);
        final MailThread thread = (MailThread) IntentHelper.getObject(intent, EXTRA_THREAD);
        final MailMessage message = (MailMessage) IntentHelper.getObject(intent, EXTRA_MESSAGE);
        final MailAddress address = (MailAddress) IntentHelper.getObject(intent, EXTRA_ADDRESS);
        final byte[] phoneFileThumbnail = intent.getByteArrayExtra(EXTRA_PHONE_FILE_THUMBNAIL);

        // Replies take recipients from the original message. Every other mode, forward included,
        // uses the address passed in.
        String to;
        if (isReply) {
            boolean replyAll = ACTION_REPLY_ALL.equals(action);
            to = MailToString.getReplyTo(this, account, message, replyAll);
        } else {
            to = MailToString.getComposeTo(this, account, address);
        }

        // Reply and forward wrap the original subject in a prefix string, share keeps the shared
        // subject, and compose starts blank.
        String subject;
        if (isReply) {
            subject = getString(R.string.subject_re, message.subject);
        } else if (isForward) {
            subject = getString(R.string.subject_fwd, message.subject);
        } else if (isShare) {
            subject = sharedSubject;
        } else {
            subject = "";
        }

        // A forward starts with an empty body, like compose; a reply starts with any RemoteInput
        // text.
        String text;
        if (isReply) {
            text = remoteInput;
        } else if (isShare) {
            text = sharedText;
        } else {
            text = "";
        }

        String signature;
        String signatureLabel;
        // Must return non-null, since length() is called on it. An empty signature selects the
        // default built from the device model and a store link for this package, while the label
        // shows the model only.
        String accountSignature = AccountSettings.getSignature(this, account);
        if (accountSignature.length() == 0) {
            String shortStoreUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();
            signature = getString(R.string.signature, Build.MODEL, shortStoreUrl);
            signatureLabel = getString(R.string.signature_label, Build.MODEL);
        } else {
            signature = accountSignature;
            signatureLabel = accountSignature;
        }

        // For a reply this holds the original message's date and time, formatted in the device
        // locale, and the sender's address; for a forward only the sender's address. It is passed
        // to MailApi with the message id.
        final String quoteText;
        if (isReply) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            quoteText = getString(R.string.quote_text, dateFormat.format(message.time),
                    message.from.email);
        } else if (isForward) {
            quoteText = getString(R.string.forward_text, message.from.email);
        } else {
            quoteText = "";
        }

        // The field is assigned inside the call so the same layout serves as content view and as
        // drawer host below.
        setContentView(layout = new FormActivityLayout(this));

        FormTitleView titleView = new FormTitleView(this);
        layout.appendView(titleView);
        // Header reads as from this account to the computed recipients.
        titleView.setTitle(
                MailToString.getFromMe(this, account),
                to, R.drawable.ic_notification_2, getResources().getColor(R.color.colorPrimaryDark));

        final FormEditText subjectEditText = new FormEditText(this);
        layout.appendView(subjectEditText);
        subjectEditText.setHint(R.string.subject);
        subjectEditText.setText(subject);
        subjectEditText.setChoices(getChoices(account));
        // Only plain compose (or an unknown action) opens the subject editor right away; other
        // modes already have a subject.
        if (!isReply && !isForward && !isShare) {
            subjectEditText.show();
        }

        layout.appendView(new FormSeparator(this));

        final FormEditText messageEditText = new FormEditText(this);
        layout.appendView(messageEditText);
        messageEditText.setHint(R.string.message);
        messageEditText.setChoices(getChoices(account));
        messageEditText.setText(text);
        // Reply and forward jump straight into the body. Share does not, since its body already
        // holds the shared text.
        if (isReply || isForward) {
            messageEditText.show();
        }

        // The keyboard's Next key on the subject moves to the message field.
        subjectEditText.setAction(Keyboard.ACTION_NEXT, new Runnable() {
            @Override
            public void run() {
                messageEditText.show();
            }
        });

        FormTextView signatureTextView = new FormTextView(this);
        layout.appendView(signatureTextView);
        signatureTextView.setLabel(signatureLabel);
        // The signature cannot be edited on the watch; tapping it hands off to the phone.
        signatureTextView.setOnActionListener(new FormTextView.OnActionListener() {
            @Override
            public void onClick() {
                showAccountSettingsOnPhone(account);
            }
        });

        // Only a label row is added here; nothing in this activity attaches data to the forward.
        if (isForward) {
            FormTextView forwardedTextView = new FormTextView(this);
            layout.appendView(forwardedTextView);
            forwardedTextView.setLabel("📎\u00A0" + getString(R.string.forward_label));
        }

        if (isShare) {
            // Any thumbnail bytes are shown, whatever the file type.
            if (phoneFileThumbnail != null) {
                FormImageView sendPictureView = new FormImageView(this);
                layout.appendView(sendPictureView);
                sendPictureView.setVisibility(View.VISIBLE);
                sendPictureView.setImage(
                        phoneFileThumbnail, 0, phoneFileThumbnail.length, 200);
            }

            // Adds a file name row only for files not treated as viewable images. For example, a
            // path ending in report.pdf yields extension pdf, a non-image MIME type, and the label
            // report.pdf.
            if (sharedPhoneFileUri != null && !isViewableImage(sharedPhoneFileUri.getPath())) {
                FormTextView attachedTextView = new FormTextView(this);
                layout.appendView(attachedTextView);
                String fileName = sharedPhoneFileUri.getLastPathSegment();
                attachedTextView.setLabel("📎\u00A0" + fileName);
            }
        }

        final ActivityActionDrawerItem sendButton = layout.getDrawer().addAction();

        // The signature variable is assigned in branches and so is not final; this copy lets the
        // anonymous listener capture it.
        final String finalSignature = signature;
        sendButton.setDelayedConfirmPhoneAction(R.drawable.action_send, R.string.send,
                R.string.sending, new ActivityActionDrawerItem.OnPhoneActionListener() {
            @Override
            public boolean onInterceptDelay() {
                // Returning false here does not stop the delayed send.
                return false;
            }

            // Field text is read at send time, so edits made after the screen opens are sent. The
            // share branch passes whichever file URI onCreate found, from the phone or the watch;
            // compose passes none.
            @Override
            public void onExecute(PhoneActions.PhoneActionCallback callback) {
                if (ACTION_REPLY_ALL.equals(action)) {
                    MailApi.getInstance().replyMessage(account, thread.id, message.id, true,
                            subjectEditText.getText(), messageEditText.getText(),
                            finalSignature, quoteText, callback);
                } else if (ACTION_REPLY.equals(action)) {
                    MailApi.getInstance().replyMessage(account, thread.id, message.id, false,
                            subjectEditText.getText(), messageEditText.getText(),
                            finalSignature, quoteText, callback);
                } else if (ACTION_FORWARD.equals(action)) {
                    MailApi.getInstance().forwardMessage(account, thread.id, message.id, address,
                            subjectEditText.getText(), messageEditText.getText(),
                            finalSignature, quoteText, callback);
                } else if (ACTION_SHARE.equals(action)) {
                    MailApi.getInstance().sendMessage(account, address, subjectEditText.getText(),
                            messageEditText.getText(), finalSignature, sharedPhoneFileUri, callback);
                } else {
                    MailApi.getInstance().sendMessage(account, address, subjectEditText.getText(),
                            messageEditText.getText(), finalSignature, null, callback);
                }
            }

            // A timeout does nothing, so the activity stays open with its fields as they were.
            @Override
            public void onTimeout() {
            }

            @Override
            public void onSuccess() {
                // The empty result intent carries no data; the caller learns only that the send
                // succeeded.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            // A failure does nothing, leaving the form open as it was.
            @Override
            public void onFail(String message) {
            }
        });

        // The Send key on the message keyboard takes the same path as tapping the drawer button.
        messageEditText.setAction(Keyboard.ACTION_SEND, new Runnable() {
            @Override
            public void run() {
                sendButton.click();
            }
        });
    }

    /**
     * Both text fields offer the same per-account preset choices.
     */
    private List<String> getChoices(String account) {
        return AccountSettings.getTextChoices(this, account);
    }

    /**
     * The extension is whatever follows the last dot, in lower case. Without a dot, lastIndexOf
     * returns -1 and the whole string is used, so "photo" usually finds no MIME type. A trailing
     * dot gives an empty extension and false. "a.JPG" maps to image/jpeg and returns true. SVG is
     * refused by name, even though its MIME type starts with image/.
     */
    public static boolean isViewableImage(String url) {
        String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
        if (ext.length() == 0) return false;
        if (ext.equals("svg")) return false;
        String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mediaType != null && mediaType.startsWith("image/");
    }

    /**
     * Shows the open-on-phone animation first, then asks the phone to open its activity with the
     * account passed under EXTRA_ACCOUNT_SETTINGS.
     */
    private void showAccountSettingsOnPhone(String account) {
        ConfirmAnimation.showOpenOnPhone(this, R.string.configure_signature_on_phone);

        Map<String, String> extra = new HashMap<>();
        extra.put("EXTRA_ACCOUNT_SETTINGS", account);
        PhoneIntents.openActivity(this, "com.jalnetra.wearmail.PhoneActivity", extra);
    }

}
