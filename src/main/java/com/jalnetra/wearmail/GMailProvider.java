/*
 * Connects one Gmail account to the app's MailApiBase. It picks and authorizes the account through
 * activity results, and it keeps an IMAP IDLE connection on the inbox that reports changes.
 * Through the Gmail REST client it lists, loads, modifies and sends threads. An inbox reload
 * compares the newest cached history id with the server's INBOX history, reuses cached threads
 * whose id and history id still match, and fetches the rest in batches of ten. Fetched messages
 * become MailThread/MailMessage objects by walking MIME parts for bodies, headers and attachments.
 * Outgoing mail is built as a JavaMail MimeMessage and sent as base64url raw data. The credential,
 * the gmail client and the IMAP folder are shared state; picking a new account rebuilds the
 * client.
 */
package com.jalnetra.wearmail;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.util.ImageLoader;
import com.jalnetra.wearlibrary.phone.util.PdfViewer;
import com.jalnetra.wearlibrary.phone.util.TextToHyperText;
import com.jalnetra.wearlibrary.phone.util.UriHelper;
import com.jalnetra.wearmail.MailApi.EmailContact;
import com.jalnetra.wearmail.MailApi.MailAddress;
import com.jalnetra.wearmail.MailApi.MailAttachment;
import com.jalnetra.wearmail.MailApi.MailMessage;
import com.jalnetra.wearmail.MailApiBase.MailProvider;
import com.jalnetra.wearmail.MailApi.MailThread;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListHistoryResponse;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyThreadRequest;
import com.google.code.samples.oauth2.OAuth2Authenticator;
import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Implements MailProvider for Gmail. The gmail client and the IMAP folder both take the account
 * from the same credential, so a change of account goes through onActivityResult, which updates
 * the credential before the client is rebuilt.
 */
public class GMailProvider implements MailProvider {

    static {
        // registers the content handler used for multipart/mixed messages
        DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactory() {
            @Override
            public DataContentHandler createDataContentHandler(String mimeType) {
                // Any other MIME type yields null, and DataHandler then falls back to its normal
                // command map lookup.
                DataContentHandler result = null;
                switch (mimeType) {
                    case "multipart/mixed":
                        result = new multipart_mixed();
                        break;
                }
                return result;
            }
        });
    }

    /**
     * Sent as the key query parameter on most list, get and modify calls; the send, batch-modify
     * and attachment calls go without it.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Applied per label, so with three selected labels a reload can list up to 150 threads.
     */
    private static final int MAX_THREADS_LOADED_FROM_TOP = 50;

    /**
     * Request codes that onActivityResult uses to tell the chooser, the consent screen and the
     * token refresh apart; they must stay distinct.
     */
    private static final int ACCOUNT_CHOOSER_REQUEST = 55528;
    private static final int APPROVAL_REQUEST_CODE = 54444;
    private static final int AUTHORIZATION_REFRESH_REQUEST_CODE = 24343;

    private final Context context;
    private final MailApiBase mailApi;
    /**
     * Holds the selected account and supplies the OAuth token both to the REST client and to the
     * IMAP login.
     */
    private final GoogleAccountCredential credential;
    /**
     * Account name as given or as last picked; it can stay set even when the credential has no
     * selected account, which is what checkReSignInRequired detects.
     */
    private String account;
    /**
     * Open read-only INBOX of the push listener; null means not connected, and runPushListener
     * reconnects on its next round.
     */
    private IMAPFolder imapFolder;
    /**
     * Set once by shutdown and read by the push loop between IDLE calls.
     */
    private boolean shutdown;
    private Gmail gmail;
    /**
     * Label set of the last reload that changed it; null until the first reload, so the first
     * reload always counts as a change.
     */
    private List<String> initialSelectedCategories;

    public GMailProvider(Context context, MailApiBase mailApi) {
        // Without an account the credential has no selection until the account chooser returns.
        this(context, mailApi, null);
    }

    public GMailProvider(Context context, MailApiBase mailApi, String account) {
        this.context = context;
        this.mailApi = mailApi;
        this.account = account;
        // The credential is created with every scope from getGMailScopes, so the consent shown to
        // the user covers all of them at once.
        this.credential = GoogleAccountCredential.usingOAuth2(context, getGMailScopes());
        if (account != null) {
            // If the name is not an account on the device, the credential keeps no selected
            // account, and checkReSignInRequired then reports true.
            this.credential.setSelectedAccountName(account);
        }
        // Built last, after the credential has its account, because the client uses the credential
        // to authorize each request.
        createApi();
    }

    private Collection<String> getGMailScopes() {
        // Full mail access plus the narrower Gmail scopes; the set is returned unmodifiable so
        // callers cannot change what is requested.
        Set<String> scopesSet = new HashSet<>();
        scopesSet.add("https://mail.google.com/");
        scopesSet.add("https://www.googleapis.com/auth/gmail.compose");
        scopesSet.add("https://www.googleapis.com/auth/gmail.insert");
        scopesSet.add("https://www.googleapis.com/auth/gmail.labels");
        scopesSet.add("https://www.googleapis.com/auth/gmail.modify");
        scopesSet.add("https://www.googleapis.com/auth/gmail.readonly");
        scopesSet.add("https://www.googleapis.com/auth/gmail.send");

        return Collections.unmodifiableSet(scopesSet);
    }

    @Override
    public String getAccount() {
        return account;
    }

    /**
     * True when the stored account is no longer on the device, so it must be chosen again.
     */
    public boolean checkReSignInRequired() {
        return account != null && credential.getSelectedAccountName() == null;
    }

    /**
     * Server settings ("GMailServers" preferences): Google's unless a run points them at another
     * host, e.g. a local stand-in.
     */
    private String getServerSetting(String key, String defaultValue) {
        return context.getSharedPreferences("GMailServers", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    private void createApi() {

        // The credential acts as the request initializer, so every call carries the token of the
        // selected account; the root URL comes from preferences and defaults to the client's own
        // root.
        gmail = new Gmail.Builder(new NetHttpTransport(), new JacksonFactory(), credential)
                .setApplicationName("WearMail")
                .setRootUrl(getServerSetting("gmail_root_url", Gmail.DEFAULT_ROOT_URL))
                .build();
    }

    @Override
    public void startAccountChooserActivity(Activity activity) {
        // The result comes back in onActivityResult under ACCOUNT_CHOOSER_REQUEST.
        Intent accountSelectionIntent = credential.newChooseAccountIntent();
        activity.startActivityForResult(accountSelectionIntent, ACCOUNT_CHOOSER_REQUEST);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request codes other than the three constants fall through unhandled, so results meant
        // for other parts of the activity are left alone.
        switch (requestCode) {

            case ACCOUNT_CHOOSER_REQUEST:
                String authUser = null;
                // A cancelled chooser or a result without an account name leaves the account, the
                // credential and the client unchanged.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null &&
                        data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME) != null) {
                    authUser = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                }
                if (authUser != null) {
                    // The credential is updated first and the client rebuilt before mailApi is
                    // told, so work started from onAccountPicked already runs against the new
                    // account.
                    credential.setSelectedAccountName(authUser);
                    account = authUser;
                    createApi();
                    mailApi.onAccountPicked(activity);
                }
                break;

            case APPROVAL_REQUEST_CODE:
                // When the user declines consent, the chooser is shown again instead of going on
                // without access.
                if (resultCode != Activity.RESULT_OK) {
                    activity.startActivityForResult(credential.newChooseAccountIntent(), ACCOUNT_CHOOSER_REQUEST);
                } else {
                    mailApi.onAccountPicked(activity);
                }
                break;

            case AUTHORIZATION_REFRESH_REQUEST_CODE:
                // A cancelled refresh is silently dropped; only a successful one notifies mailApi.
                if (resultCode == Activity.RESULT_OK) {
                    mailApi.onAccountAuthorizationRefreshed(activity);
                }
                break;

        }
    }

    @Override
    public String checkAccountChooserAuthorization(Activity activity) throws IOException {
        String result = null;
        try {
            credential.getToken();
            result = account;
        } catch (UserRecoverableAuthException ex) {
            // A BadAuthentication message is routed to the refresh code, so success there calls
            // onAccountAuthorizationRefreshed instead of onAccountPicked.
            if (ex.getMessage().equals("BadAuthentication")) {
                activity.startActivityForResult(ex.getIntent(), AUTHORIZATION_REFRESH_REQUEST_CODE);
            } else {
                activity.startActivityForResult(ex.getIntent(), APPROVAL_REQUEST_CODE);
            }
        } catch (GoogleAuthException e) {
            // Other auth failures only print their stack trace, and the method returns null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void shutdown() {
        // Only raises the flag; runPushListener stops after the IDLE call in progress returns or
        // fails, and keepAlivePushListener skips its NOOP from then on.
        shutdown = true;
    }

    @Override
    public void runPushListener() {
        long backoff = 1000;
        while (!shutdown) {
            try {
                Thread.sleep(backoff);
                if (imapFolder == null) {
                    // Connecting here lets a failed connect fall into the same backoff as a failed
                    // IDLE.
                    openImapInbox();
                }
                Log.d("GMailApi", "imap idle");
                // Blocks while the server holds the IDLE open; the folder listeners fire while it
                // runs, and after it returns the loop enters IDLE again.
                imapFolder.idle();
                backoff = 1000;
            } catch (Throwable e) {
                // Any failure drops the folder, so the next round opens a new connection with a
                // freshly fetched token.
                imapFolder = null;
                if (backoff < 64000) {
                    backoff = backoff * 2;
                }
                continue;
            }
        }
    }

    @Override
    public void keepAlivePushListener() {
        try {
            if (!shutdown) {
                if (imapFolder != null) {
                    Log.d("GMailApi", "imap keep alive " + account);
                    imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                        @Override
                        public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                            protocol.simpleCommand("NOOP", null);
                            return null;
                        }
                    });
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Logs into IMAP with the OAuth token instead of a password; host and port come from
     * preferences and default to Gmail's IMAP host on the IMAPS port.
     */
    private void openImapInbox() throws Exception {
        Log.d("GMailApi", "imap connect " + account);
        String accessToken = credential.getToken();
        IMAPStore store = OAuth2Authenticator.connectToImap(getServerSetting("gmail_imap_host", "imap.googlemail.com"),
                Integer.parseInt(getServerSetting("gmail_imap_port", "993")), account, accessToken, false);
        imapFolder = (IMAPFolder) store.getFolder("INBOX");
        // Read-only, since the folder is only watched for changes and never modified.
        imapFolder.open(Folder.READ_ONLY);
        // Arrivals, removals and flag changes all map to the same onInboxChanged callback; mailApi
        // decides whether to reload.
        imapFolder.addMessageCountListener(new MessageCountListener() {
            @Override
            public void messagesAdded(MessageCountEvent e) {
                Log.d("GMailApi", "onMessagesAdded");
                mailApi.onInboxChanged(account);
            }

            @Override
            public void messagesRemoved(MessageCountEvent e) {
                Log.d("GMailApi", "onMessagesRemoved");
                mailApi.onInboxChanged(account);
            }
        });

        imapFolder.addMessageChangedListener(new MessageChangedListener() {
            @Override
            public void messageChanged(MessageChangedEvent e) {
                Log.d("GMailApi", "onMessagesChanged");
                mailApi.onInboxChanged(account);
            }
        });

        // Reported once after each connect, so changes made while disconnected are picked up too.
        mailApi.onInboxChanged(account);
    }

    @Override
    public ArrayList<EmailContact> getFavoriteContacts() {
        // Contacts come from the device's contact data through EmailContactsProviderHelper, not
        // from the mail account.
        return EmailContactsProviderHelper.getEmailContacts(context);
    }

    @Override
    public ArrayList<EmailContact> searchContacts(String searchFilter) {
        return EmailContactsProviderHelper.searchEmailContacts(context, searchFilter);
    }

    @Override
    public void addContact(EmailContact contact) {
        EmailContactsProviderHelper.createEmailContact(context, contact);
    }

    @Override
    public ArrayList<MailThread> reloadInbox(ArrayList<MailThread> oldInbox) throws IOException {
        long time = System.currentTimeMillis();
        // The newest history id among the cached threads; an empty cache gives zero.
        BigInteger lastHistoryId = getStartHistoryId(oldInbox);
        // Copied so that adding INBOX below does not alter the list kept by AccountSettings.
        ArrayList<String> selectedCategories = new ArrayList<>(AccountSettings.getSelectedCategories(context, account));
        if (selectedCategories.isEmpty()) {
            selectedCategories.add("INBOX");
        }
        ArrayList<MailThread> result;
        // Because of the short-circuit, the category check and its update of
        // initialSelectedCategories run only when the history check finds no INBOX changes.
        if (checkInboxUptodate(lastHistoryId) == false || isSelectedCategoriesChanged(selectedCategories)) {
            List<com.google.api.services.gmail.model.Thread> threads = new ArrayList<>();
            for (String label : selectedCategories) {
                List<String> labelsToLoad = new ArrayList<>();
                labelsToLoad.add(label);
                // The labelIds filter matches threads carrying every listed label, so each label
                // is listed on its own to collect threads from any of them.
                ListThreadsResponse response = gmail.users().threads().list("me")
                        .setMaxResults((long) MAX_THREADS_LOADED_FROM_TOP)
                        .setLabelIds(labelsToLoad)
                        .setKey(API_KEY)
                        .execute();
                // a label without threads has no thread list
                if (response.getThreads() != null) {
                    threads.addAll(response.getThreads());
                }
            }
            // Threads keep the order the label listings returned them in until the sort below.
            result = loadThreads(oldInbox, threads);
            // Newest first by the time of each thread's last message; a thread whose last message
            // is at time 200 comes before one at 100. Messages whose Date header could not be
            // parsed have time 0 and sort last.
            Collections.sort(result, new Comparator<MailThread>() {
                @Override
                public int compare(MailThread o1, MailThread o2) {
                    MailMessage m1 = o1.messages.get(o1.messages.size() - 1);
                    MailMessage m2 = o2.messages.get(o2.messages.size() - 1);
                    return m1.time > m2.time ? -1 : (m1.time < m2.time ? 1 : 0);
                }
            });
            Log.d("GMailApi", "reloadInbox " + account + " " + (System.currentTimeMillis() - time) + "ms");
        } else {
            result = oldInbox;
        }
        return result;
    }

    /**
     * Compares ignoring order: with a stored list of INBOX and CATEGORY_SOCIAL, the same two
     * labels in the other order give no change, while a different size or any unknown label stores
     * the new list and gives a change.
     */
    private boolean isSelectedCategoriesChanged(ArrayList<String> selectedCategories) {
        boolean change = false;
        if (initialSelectedCategories != null) {
            if (initialSelectedCategories.size() == selectedCategories.size()) {
                for (String category : selectedCategories) {
                    if (!initialSelectedCategories.contains(category)) {
                        initialSelectedCategories = new ArrayList<>(selectedCategories);
                        change = true;
                    }
                }
            } else {
                initialSelectedCategories = new ArrayList<>(selectedCategories);
                change = true;
            }
        } else {
            initialSelectedCategories = new ArrayList<>(selectedCategories);
            change = true;
        }
        return change;
    }

    /**
     * Picks the largest history id by compareTo, since ids are compared numerically as BigInteger.
     */
    private BigInteger getStartHistoryId(ArrayList<MailThread> oldInbox) {
        BigInteger lastHistoryId = BigInteger.ZERO;
        for (MailThread thread : oldInbox) {
            if (thread.historyId.compareTo(lastHistoryId) > 0) {
                lastHistoryId = thread.historyId;
            }
        }
        return lastHistoryId;
    }

    @Override
    public ArrayList<MailThread> searchMailThreads(String query) throws IOException {
        long time = System.currentTimeMillis();

        ListThreadsResponse response = gmail.users().threads().list("me")
                .setMaxResults(20L)
                .setQ(query)
                .setKey(API_KEY)
                .execute();

        ArrayList<MailThread> result = loadThreads(new ArrayList<MailThread>(), response.getThreads());
        Log.d("GMailApi", "searchMailThreads " + (System.currentTimeMillis() - time) + "ms");

        return result;
    }

    @Override
    public void markThreadAsRead(String threadId) throws IOException {
        Log.d("GMailApi", "markThreadAsRead " + account + " " + threadId);
        // Removing UNREAD from the thread marks every message in it as read.
        ModifyThreadRequest mods = new ModifyThreadRequest().setRemoveLabelIds(Arrays.asList("UNREAD"));
        gmail.users().threads().modify("me", threadId, mods).setKey(API_KEY).execute();
    }

    @Override
    public void markAllThreadsAsRead(ArrayList<MailThread> inbox) throws IOException {
        BatchRequest batch = gmail.batch();
        JsonBatchCallback callback = new JsonBatchCallback() {
            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            }

            @Override
            public void onSuccess(Object o, HttpHeaders responseHeaders) throws IOException {
            }
        };
        for (MailThread thread : inbox) {
            // Void is given for the result and error types because the callbacks never read them.
            batch.queue(getModifyRequest(thread.id), Void.class, Void.class, callback);
        }
        // an empty batch is refused by the library
        if (batch.size() > 0) {
            batch.execute();
        }
    }

    /**
     * Builds the request without sending it, so markAllThreadsAsRead can queue it in a batch.
     */
    private HttpRequest getModifyRequest(String threadId) throws IOException {
        ModifyThreadRequest mods = new ModifyThreadRequest().setRemoveLabelIds(Arrays.asList("UNREAD"));
        return gmail.users().threads().modify("me", threadId, mods).buildHttpRequest();
    }

    @Override
    public void archiveThread(String threadId) throws IOException {
        Log.d("GMailApi", "archiveThread " + account + " " + threadId);
        // Archiving removes INBOX and UNREAD in one modify call, so an archived thread also ends
        // up marked as read.
        ModifyThreadRequest mods = new ModifyThreadRequest().setRemoveLabelIds(Arrays.asList("INBOX", "UNREAD"));
        gmail.users().threads().modify("me", threadId, mods).setKey(API_KEY).execute();
    }

    @Override
    public void deleteThread(String threadId) throws IOException {
        Log.d("GMailApi", "deleteThread " + account + " " + threadId);
        // Moves the thread to trash, where it can still be restored, rather than deleting it
        // permanently.
        gmail.users().threads().trash("me", threadId).setKey(API_KEY).execute();
    }

    @Override
    public void starThread(String threadId, String messageId) throws IOException {
        Log.d("GMailApi", "starThread " + account + " " + threadId);
        Message message = gmail.users().messages().get("me", messageId).execute();
        if (!message.getLabelIds().contains("STARRED")) {
            ModifyThreadRequest mods = new ModifyThreadRequest().setAddLabelIds(Arrays.asList("STARRED"));
            gmail.users().threads().modify("me", threadId, mods).setKey(API_KEY).execute();
        }
    }

    @Override
    public void unstarThread(String threadId, String messageId) throws IOException {
        Log.d("GMailApi", "unstarThread " + account + " " + threadId);
        Message message = gmail.users().messages().get("me", messageId).execute();
        // Mirror of starThread: the label is removed from the thread only when the given message
        // carries it.
        if (message.getLabelIds().contains("STARRED")) {
            ModifyThreadRequest mods = new ModifyThreadRequest().setRemoveLabelIds(Arrays.asList("STARRED"));
            gmail.users().threads().modify("me", threadId, mods).setKey(API_KEY).execute();
        }
    }

    @Override
    public Uri getAttachmentFileUri(String messageId, MailAttachment attachment) throws IOException {
        File dataFile = loadAttachment(messageId, attachment);
        // The authority must match the FileProvider declared by the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "com.jalnetra.wearmail.fileprovider", dataFile);
    }

    @Override
    public byte[] loadAttachmentThumbnail(String messageId, MailAttachment attachment) throws IOException {
        byte[] result;
        File dataFile = loadAttachment(messageId, attachment);

        if (attachment.mimeType.startsWith("image/")) {
            result = ImageLoader.loadImage(context, dataFile.getPath(), 100, 100, false);
        } else if (attachment.mimeType.equals("application/pdf") && PdfViewer.isSupported()) {
            result = new PdfViewer().getPageContent(dataFile, 0, 200, 200);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0x0ffeeeee);
            ByteArrayOutputStream bitmapOut = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapOut);
            result = bitmapOut.toByteArray();
        }
        return result;
    }

    private File loadAttachment(String messageId, MailAttachment attachment) throws IOException {
        File folder = new File(context.getFilesDir(), "attachments");
        // One folder per message and attachment: the attachment id's hashCode is written in base
        // 16, so 255 gives ff and -255 gives -ff.
        File attachmentFolder = new File(folder, messageId + "_" + Integer.toString(attachment.id.hashCode(), 16));
        // only the last path segment, so a file name from the mail cannot leave the folder
        File dataFile = new File(attachmentFolder, new File(attachment.fileName).getName());
        // An existing file counts as already downloaded; its content and size are not checked
        // again.
        if (!dataFile.exists()) {
            Log.d("GMailApi", "loadAttachment " + attachment.id);
            MessagePartBody messagePartBody = gmail.users().messages().attachments().get("me", messageId, attachment.id).execute();
            // The API delivers attachment data in the URL-safe Base64 alphabet, hence the URL_SAFE
            // flag.
            byte[] dataBytes = Base64.decode(messagePartBody.getData(), Base64.URL_SAFE);

            // The folder must exist before FileOutputStream can create the file.
            dataFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(dataFile);
            out.write(dataBytes);
            out.close();
        }
        return dataFile;
    }

    @Override
    public void sendMail(MailAddress to, String subject, String text, String signature, Uri attachedFileUri) throws IOException {
        Log.d("GMailApi", "sendMail " + account);

        List<String> ccAddresses = new ArrayList<>();
        List<String> toAddresses = new ArrayList<>();

        toAddresses.add(getMail(to));

        StringBuilder bodyTextBuilder = new StringBuilder();
        bodyTextBuilder.append(text);
        bodyTextBuilder.append("\n\n");
        bodyTextBuilder.append(signature);

        List<Uri> attachedFileUris = new ArrayList<>();
        if (attachedFileUri != null) {
            attachedFileUris.add(attachedFileUri);
        }

        Message newMessage = createNewMessage(toAddresses, ccAddresses, subject, bodyTextBuilder.toString(), "text/plain", attachedFileUris);

        gmail.users().messages().send("me", newMessage).execute();
    }

    @Override
    public void forwardMail(String threadId, String messageId, MailAddress to, String subject, String text, String signature, String quoteText) throws IOException {
        Log.d("GMailApi", "forwardMail " + account);
        Message inboxMessage = gmail.users().messages().get("me", messageId).execute();

        List<String> ccAddresses = new ArrayList<>();
        List<String> toAddresses = new ArrayList<>();

        toAddresses.add(getMail(to));

        StringBuilder bodyTextBuilder = new StringBuilder();
        bodyTextBuilder.append(text);
        bodyTextBuilder.append("\n\n");
        bodyTextBuilder.append(signature);
        bodyTextBuilder.append("\n\n");
        bodyTextBuilder.append(quoteText);

        String bodyTextPlain = getMessageBody(inboxMessage.getPayload(), "text/plain");
        String bodyTextHtml = getMessageBody(inboxMessage.getPayload(), "text/html");
        String mimeType;
        String bodyTextResult;
        if (bodyTextHtml != null) {
            mimeType = "text/html";
            bodyTextResult = HtmlMail.prependText(bodyTextHtml, bodyTextBuilder.toString());
        } else {
            mimeType = "text/plain";
            if (bodyTextPlain != null) {
                bodyTextBuilder.append("\n\n");
                bodyTextBuilder.append(bodyTextPlain);
            }
            bodyTextResult = bodyTextBuilder.toString();
        }

        List<Uri> attachedFileUris = new ArrayList<>();
        // Only the payload's direct child parts are scanned; each one with a file name is
        // downloaded and attached again.
        if (inboxMessage.getPayload() != null && inboxMessage.getPayload().getParts() != null) {
            for (MessagePart messagePart : inboxMessage.getPayload().getParts()) {
                if (messagePart.getFilename() != null && messagePart.getFilename().length() > 0 && messagePart.getBody() != null) {
                    String attachmentId = messagePart.getBody().getAttachmentId();
                    String fileName = messagePart.getFilename();

                    MessagePartBody messagePartBody = gmail.users().messages().attachments().get("me", messageId, attachmentId).execute();
                    byte[] dataBytes = Base64.decode(messagePartBody.getData(), Base64.URL_SAFE);

                    // Written to the cache directory; an earlier file with the same name in this
                    // folder is overwritten.
                    File folder = new File(context.getCacheDir(), "attachments");
                    folder.mkdirs();
                    // only the last path segment, so a file name from the mail cannot leave the folder
                    File file = new File(folder, new File(fileName).getName());
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(dataBytes);
                    out.close();

                    attachedFileUris.add(Uri.fromFile(file));
                }
            }
        }

        Message newMessage = createNewMessage(toAddresses, ccAddresses, subject, bodyTextResult, mimeType, attachedFileUris);
        // Keeps the forward in the original conversation.
        newMessage.setThreadId(threadId);

        gmail.users().messages().send("me", newMessage).execute();
    }

    @Override
    public void replyMail(String threadId, String messageId, boolean replyAll, String subject, String text, String signature, String quoteText) throws IOException {
        Log.d("GMailApi", "replyMail " + account);
        Message inboxMessage = gmail.users().messages().get("me", messageId).execute();

        List<String> ccAddresses = new ArrayList<>();
        List<String> toAddresses = new ArrayList<>();

        if (inboxMessage.getPayload() != null && inboxMessage.getPayload().getHeaders() != null) {
            String to = null;
            String replyTo = null;
            for (MessagePartHeader header : inboxMessage.getPayload().getHeaders()) {
                if (header.getName() != null) {
                    // Header names are uppercased, so matching ignores their case.
                    switch (header.getName().toUpperCase()) {
                        case "FROM":
                            to = header.getValue();
                            break;
                        case "REPLY-TO":
                            replyTo = header.getValue();
                            break;
                        case "TO":
                            if (replyAll) {
                                List<String> emails = splitMailAdresses(header.getValue());
                                for (String email : emails) {
                                    // Entries are compared after makeMailAddress extracts the
                                    // bracketed address, so an entry "Me" <me@h> is dropped when
                                    // the account is me@h.
                                    if (makeMailAddress(email).email.equals(account) == false) {
                                        toAddresses.add(email);
                                    }
                                }
                            }
                            break;
                        case "CC":
                            if (replyAll) {
                                List<String> emails = splitMailAdresses(header.getValue());
                                for (String email : emails) {
                                    if (makeMailAddress(email).email.equals(account) == false) {
                                        ccAddresses.add(email);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            if (replyTo != null) {
                // Put first so the person being answered leads the To list, ahead of the reply-all
                // entries.
                toAddresses.add(0, replyTo);
            } else if (to != null) {
                toAddresses.add(0, to);
            }
        }

        StringBuilder bodyTextBuilder = new StringBuilder();
        bodyTextBuilder.append(text);
        bodyTextBuilder.append("\n\n");
        bodyTextBuilder.append(signature);
        bodyTextBuilder.append("\n\n");
        bodyTextBuilder.append(quoteText);

        // No recipient happens, for example, when the fetched message has no payload headers.
        if (toAddresses.size() > 0) {

            String bodyTextHtml = getMessageBody(inboxMessage.getPayload(), "text/html");
            String bodyTextPlain = getMessageBody(inboxMessage.getPayload(), "text/plain");
            String mimeType;
            String bodyTextResult;
            if (bodyTextHtml != null) {
                mimeType = "text/html";
                bodyTextResult = HtmlMail.prependText(bodyTextHtml, bodyTextBuilder.toString());
            } else {
                mimeType = "text/plain";
                if (bodyTextPlain != null) {
                    bodyTextBuilder.append("\n");
                    // Each line of the original is quoted with "> ", so a body a newline b becomes
                    // "> a" and "> b" on separate lines.
                    String[] lines = bodyTextPlain.split("\n");
                    for (String line : lines) {
                        bodyTextBuilder.append("> ");
                        bodyTextBuilder.append(line);
                        bodyTextBuilder.append("\n");
                    }
                }
                bodyTextResult = bodyTextBuilder.toString();
            }

            Message newMessage = createNewMessage(toAddresses, ccAddresses, subject, bodyTextResult, mimeType, new ArrayList<Uri>());
            newMessage.setThreadId(threadId);

            gmail.users().messages().send("me", newMessage).execute();
        }

    }

    private String getMail(MailAddress mail) {
        // A display name Support with address d@h becomes "Support" <d@h>.
        return "\"" + mail.name + "\" <" + mail.email + ">";
    }

    /**
     * Builds the RFC 822 message with JavaMail and returns a Gmail Message whose raw field holds
     * it base64url encoded. MessagingException is rethrown as IOException to fit the provider
     * methods.
     */
    private Message createNewMessage(List<String> toAddresses, List<String> ccAddresses, String subject, String bodyText, String mimeType, List<Uri> attachedFileUris) throws IOException {
        try {
            Message newMessage = new Message();

            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = new MimeMessage(session);

            String accountName = AccountSettings.getRealName(context, account);
            String accountAlias = AccountSettings.getAlias(context, account);

            // The sender comes from the account's real name and alias: with neither, the account
            // itself; with an alias only, the alias; with a name, the name in quotes before the
            // alias or, without one, before the account.
            if (accountName.length() == 0) {
                if (accountAlias.length() == 0) {
                    email.setFrom(new InternetAddress(account));
                } else {
                    email.setFrom(new InternetAddress(accountAlias));
                }
            } else {
                if (accountAlias.length() == 0) {
                    email.setFrom(new InternetAddress("\"" + accountName + "\" <" + account + ">"));
                } else {
                    email.setFrom(new InternetAddress("\"" + accountName + "\" <" + accountAlias + ">"));
                }
            }

            for (String toAddress : toAddresses) {
                email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(toAddress));
            }
            for (String ccAddress : ccAddresses) {
                email.addRecipient(javax.mail.Message.RecipientType.CC, new InternetAddress(ccAddress));
            }
            email.setSubject(subject);
            if (attachedFileUris.size() == 0) {

                // Without attachments the body is a single part; its subtype is the part after
                // text/, so text/html gives html, and any non-text type falls back to plain. A
                // null charset leaves the choice to JavaMail.
                email.setText(bodyText, null, mimeType.startsWith("text/") ? mimeType.substring("text/".length()) : "plain");
            } else {
                // With attachments the text part comes first and each file follows as its own
                // attachment part.
                Multipart multipart = new MimeMultipart();

                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setContent(bodyText, mimeType);
                // Sets the UTF-8 charset explicitly, since setContent alone would send the type
                // without one.
                textPart.setHeader("Content-Type", mimeType + "; charset=\"UTF-8\"");
                multipart.addBodyPart(textPart);

                for (Uri attachedFileUri : attachedFileUris) {
                    DataSource ds = new UriDataSource(attachedFileUri);

                    MimeBodyPart attachPart = new MimeBodyPart();
                    attachPart.setDataHandler(new DataHandler(ds));
                    // The attachment name comes from UriHelper for the Uri, so a content Uri keeps
                    // its display name.
                    attachPart.setFileName(ds.getName());
                    attachPart.setDisposition(Part.ATTACHMENT);
                    multipart.addBodyPart(attachPart);
                }

                email.setContent(multipart);
            }

            ByteArrayOutputStream emailUnencodedData = new ByteArrayOutputStream();
            // Writing also finalizes the headers, and it is here that the multipart content goes
            // through DataHandler and the multipart/mixed handler from the static block.
            email.writeTo(emailUnencodedData);

            emailUnencodedData.close();
            // The Gmail raw field takes base64url data on one line, hence URL_SAFE with NO_WRAP.
            newMessage.setRaw(Base64.encodeToString(emailUnencodedData.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));

            return newMessage;
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Feeds a file or content Uri to JavaMail as attachment data; each getInputStream call opens a
     * new stream through UriHelper.
     */
    private class UriDataSource implements DataSource {
        private final Uri fileUri;

        public UriDataSource(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return UriHelper.getInputStream(GMailProvider.this.context, fileUri);
        }

        @Override
        public String getContentType() {
            return UriHelper.getMimeType(GMailProvider.this.context, fileUri);
        }

        @Override
        public String getName() {
            return UriHelper.getFileName(GMailProvider.this.context, fileUri);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Attachments are only read while the message is written, so writing is refused.
            throw new IOException("read only");
        }
    }

    /**
     * True only when the server lists no INBOX history since the given id. Any IOException, such
     * as an id the server no longer knows, yields false, which makes reloadInbox reload fully.
     * History is filtered to the INBOX label only.
     */
    private boolean checkInboxUptodate(BigInteger lastHistoryId) {
        boolean result = false;
        if (lastHistoryId != null) {
            try {
                ListHistoryResponse response = gmail.users().history().list("me")
                        .setLabelId("INBOX")
                        .setKey(API_KEY)
                        .setStartHistoryId(lastHistoryId)
                        .execute();

                result = response.getHistory() == null || response.getHistory().isEmpty();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Works in two passes. The first collects the ids that have no matching cached thread and
     * fetches them in batches of ten. The second keeps the server's order and takes each thread
     * from the cache or from the fetched map. A thread whose fetch failed appears in neither and
     * is left out; for example, three listed threads with one still cached cost two fetches.
     */
    private ArrayList<MailThread> loadThreads(ArrayList<MailThread> oldInbox, List<com.google.api.services.gmail.model.Thread> threads) throws IOException {
        ArrayList<MailThread> result = new ArrayList<>();
        if (threads != null) {
            List<String> threadIdsToLoadFromNetwork = new ArrayList<>();
            for (com.google.api.services.gmail.model.Thread threadFromNetwork : threads) {
                MailThread oldThread = getCachedThread(oldInbox, threadFromNetwork.getId(), threadFromNetwork.getHistoryId());
                if (oldThread == null) {
                    threadIdsToLoadFromNetwork.add(threadFromNetwork.getId());
                }
            }
            Map<String, MailThread> networkThreadsMap = loadThreads(threadIdsToLoadFromNetwork, 10);
            for (com.google.api.services.gmail.model.Thread threadFromNetwork : threads) {
                MailThread oldThread = getCachedThread(oldInbox, threadFromNetwork.getId(), threadFromNetwork.getHistoryId());
                MailThread newThread = networkThreadsMap.get(threadFromNetwork.getId());
                if (oldThread != null) {
                    result.add(oldThread);
                } else if (newThread != null) {
                    result.add(newThread);
                }
            }
        }
        return result;
    }

    /**
     * Both id and history id must match, since any change to a thread on the server gives it a new
     * history id and so forces a fetch.
     */
    private MailThread getCachedThread(ArrayList<MailThread> oldInbox, String id, BigInteger historyId) {
        for (MailThread oldThread : oldInbox) {
            if (oldThread.id.equals(id) && oldThread.historyId.equals(historyId)) {
                return oldThread;
            }
        }
        return null;
    }

    /**
     * Splits the ids into batches; 23 ids with a batch size of 10 are fetched as batches of 10, 10
     * and 3.
     */
    private Map<String, MailThread> loadThreads(List<String> ids, int batchSize) throws IOException {
        Map<String, MailThread> result = new HashMap<>();
        List<String> batchThreadIds = new ArrayList<>();
        for (String id : ids) {
            batchThreadIds.add(id);
            if (batchThreadIds.size() >= batchSize) {
                result.putAll(loadThreadIds(batchThreadIds));
                batchThreadIds.clear();
            }
        }
        if (batchThreadIds.size() > 0) {
            result.putAll(loadThreadIds(batchThreadIds));
        }
        return result;
    }

    /**
     * One batch HTTP call per list of ids. The callbacks run inside batch.execute on the calling
     * thread, so the plain HashMap is filled before it is returned. Failed gets and threads that
     * makeThread cannot convert are left out of the map.
     */
    private Map<String, MailThread> loadThreadIds(List<String> ids) throws IOException {
        final Map<String, MailThread> result = new HashMap<>();
        BatchRequest batch = gmail.batch();
        JsonBatchCallback<com.google.api.services.gmail.model.Thread> callback = new JsonBatchCallback<com.google.api.services.gmail.model.Thread>() {
            @Override
            public void onSuccess(com.google.api.services.gmail.model.Thread threadFromNetwork, HttpHeaders responseHeaders) throws IOException {
                try {
                    result.put(threadFromNetwork.getId(), makeThread(threadFromNetwork));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            }
        };
        for (String id : ids) {
            gmail.users().threads().get("me", id)
                    .setKey(API_KEY)
                    .queue(batch, callback);
        }
        batch.execute();
        return result;
    }

    /**
     * Converts each message in API order. Read and starred flags come from the UNREAD and STARRED
     * labels, and the body prefers HTML over plain text. Bodies of forwarded messages are appended
     * after a separator, and headers fill subject, sender, recipients and time.
     */
    private MailThread makeThread(com.google.api.services.gmail.model.Thread threadFromNetwork) {
        MailThread mailThread = new MailThread();

        mailThread.id = threadFromNetwork.getId();
        mailThread.historyId = threadFromNetwork.getHistoryId();
        for (Message messageGM : threadFromNetwork.getMessages()) {
            MailMessage mailMessage = new MailMessage();
            mailThread.messages.add(mailMessage);

            mailMessage.id = messageGM.getId();
            mailMessage.read = !messageGM.getLabelIds().contains("UNREAD");
            mailMessage.starred = messageGM.getLabelIds().contains("STARRED");
            mailMessage.categories = makeCategories(messageGM.getLabelIds());
            mailMessage.attachments = makeAttachments(messageGM);

            String body = getMessageBody(messageGM.getPayload(), "text/html");
            if (body != null) {
                try {
                    // If HTML conversion throws, body is reset to null so the plain-text part is
                    // used instead.
                    HtmlToHyperText hyperText = new HtmlToHyperText(body);
                    mailMessage.hyperText = hyperText.getHyperText();
                    mailMessage.snippet = hyperText.getSnippet();
                } catch (Throwable e) {
                    body = null;
                }
            }

            if (body == null) {
                body = getMessageBody(messageGM.getPayload(), "text/plain");
                if (body != null) {
                    TextToHyperText hyperText = new TextToHyperText(body);
                    mailMessage.hyperText = hyperText.getHyperText();
                    mailMessage.snippet = hyperText.getSnippet();
                }
            }

            // The forwarded part is searched separately because getMessageBody does not descend
            // into message/rfc822 parts.
            String forwardBody = getForwardedMessageBody(messageGM.getPayload(), "text/html");
            if (forwardBody != null) {
                try {
                    HtmlToHyperText hyperText = new HtmlToHyperText(forwardBody);
                    mailMessage.hyperText += "<br/>-----<br/>" + hyperText.getHyperText();
                } catch (Throwable e) {
                    forwardBody = null;
                }
            }

            if (forwardBody == null) {
                forwardBody = getForwardedMessageBody(messageGM.getPayload(), "text/plain");
                if (forwardBody != null) {
                    TextToHyperText hyperText = new TextToHyperText(forwardBody);
                    mailMessage.hyperText += "<br/>-----<br/>" + hyperText.getHyperText();
                }
            }

            if (messageGM.getPayload() != null && messageGM.getPayload().getHeaders() != null) {
                for (MessagePartHeader header : messageGM.getPayload().getHeaders()) {
                    if (header.getName() != null) {
                        switch (header.getName().toUpperCase()) {
                            case "SUBJECT":
                                mailMessage.subject = header.getValue();
                                break;
                            case "FROM":
                                mailMessage.from = makeMailAddress(header.getValue());
                                break;
                            case "TO":
                                mailMessage.to = makeMailAddresses(header.getValue());
                                break;
                            case "CC":
                                mailMessage.cc = makeMailAddresses(header.getValue());
                                break;
                            case "DATE":
                                mailMessage.time = makeTime(header.getValue());
                                break;
                        }
                    }
                }

                // A second pass, so X-Google-Original-From replaces the From value no matter which
                // of the two headers comes first.
                for (MessagePartHeader header : messageGM.getPayload().getHeaders()) {
                    if (header.getName() != null) {
                        switch (header.getName().toUpperCase()) {
                            case "X-GOOGLE-ORIGINAL-FROM":
                                mailMessage.from = makeMailAddress(header.getValue());
                                break;
                        }
                    }
                }

            }

            // The hyperText is cut to its first 50000 characters, so a 60000-character body loses
            // its last 10000.
            if (mailMessage.hyperText.length() > 50000) {
                mailMessage.hyperText = mailMessage.hyperText.substring(0, 50000);
            }
        }
        return mailThread;
    }

    /**
     * Labels INBOX, CATEGORY_SOCIAL and UNREAD give just CATEGORY_SOCIAL.
     */
    private List<String> makeCategories(List<String> labelIds) {
        List<String> result = new ArrayList<>();
        for (String label : labelIds) {
            if (label.startsWith("CATEGORY_")) {
                result.add(label);
            }
        }
        return result;
    }

    /**
     * Only the payload's direct child parts are checked; a part counts as an attachment when it
     * has a non-empty file name and a body.
     */
    private List<MailAttachment> makeAttachments(Message messageGM) {
        List<MailAttachment> result = new ArrayList<>();
        if (messageGM.getPayload() != null && messageGM.getPayload().getParts() != null) {
            for (MessagePart messagePart : messageGM.getPayload().getParts()) {
                if (messagePart.getFilename() != null && messagePart.getFilename().length() > 0 && messagePart.getBody() != null) {
                    MailAttachment mailAttachment = new MailAttachment();
                    mailAttachment.id = messagePart.getBody().getAttachmentId();
                    mailAttachment.fileName = messagePart.getFilename();
                    // The size is the body size reported by the API, taken as an int.
                    mailAttachment.size = messagePart.getBody().getSize().intValue();
                    mailAttachment.mimeType = messagePart.getMimeType();
                    result.add(mailAttachment);
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search for the first part of the given type with inline data, decoded from
     * base64url with the default charset. It does not enter message/rfc822 parts, so a forwarded
     * message's text is never taken as the main body; null means no such part.
     */
    private String getMessageBody(MessagePart messagePart, String mimeType) {
        String result;
        if (messagePart == null) {
            result = null;
        } else if (mimeType.equals(messagePart.getMimeType()) && messagePart.getBody() != null && messagePart.getBody().getData() != null) {
            result = new String(Base64.decode(messagePart.getBody().getData(), Base64.URL_SAFE));
        } else if (messagePart.getParts() != null && !"message/rfc822".equals(messagePart.getMimeType())) {
            result = null;
            for (MessagePart childPart : messagePart.getParts()) {
                result = getMessageBody(childPart, mimeType);
                if (result != null) {
                    break;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Descends through container parts until it reaches a message/rfc822 part, then returns the
     * first body of the given type inside it. For multipart/mixed holding text/plain and a
     * message/rfc822 that holds text/plain, it returns the inner text.
     */
    private String getForwardedMessageBody(MessagePart messagePart, String mimeType) {
        String result;
        if (messagePart == null) {
            result = null;
        } else if (messagePart.getParts() != null && !"message/rfc822".equals(messagePart.getMimeType())) {
            result = null;
            for (MessagePart childPart : messagePart.getParts()) {
                result = getForwardedMessageBody(childPart, mimeType);
                if (result != null) {
                    break;
                }
            }
        } else if (messagePart.getParts() != null && "message/rfc822".equals(messagePart.getMimeType())) {
            result = null;
            for (MessagePart childPart : messagePart.getParts()) {
                result = getMessageBody(childPart, mimeType);
                if (result != null) {
                    break;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Tries three Date header layouts in turn: with a trailing zone name in parentheses, with a
     * weekday, and without a weekday. DateFormat.parse ignores trailing text, so the second layout
     * also takes values with trailing comments; when none fits, the time is 0.
     */
    private long makeTime(String value) {
        long result;
        try {
            DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z (z)", Locale.US);
            result = df.parse(value).getTime();
        } catch (Throwable e) {
            try {
                DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                result = df.parse(value).getTime();
            } catch (Throwable e1) {
                try {
                    DateFormat df = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US);
                    result = df.parse(value).getTime();
                } catch (Throwable e2) {
                    result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Each piece is parsed on its own, so an empty header value gives an empty list.
     */
    private List<MailAddress> makeMailAddresses(String value) {
        List<MailAddress> result = new ArrayList<>();
        for (String address : splitMailAdresses(value)) {
            result.add(makeMailAddress(address));
        }
        return result;
    }

    private List<String> splitMailAdresses(String value) {
        // Splits a comma separated list of mail addresses into single addresses;
        // commas inside quoted display names do not split.

        List<String> result = new ArrayList<>();
        int start = 0;
        boolean inQuotes = false;

        // Quotes toggle the state, so a comma only splits outside a quoted name: "Desk, Support"
        // <d@h>, e@h gives two pieces, the second keeping its leading space.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (inQuotes) {
                if (c == '\"') {
                    inQuotes = false;
                }
            } else {
                if (c == '\"') {
                    inQuotes = true;
                } else if (c == ',') {
                    result.add(value.substring(start, i));
                    start = i + 1;
                }
            }
        }
        // Adds the text after the last comma; a trailing comma adds no empty piece, so a, b, gives
        // two pieces.
        if (start < value.length()) {
            result.add(value.substring(start, value.length()));
        }

        return result;
    }

    /**
     * With angle brackets, the name is the text before the first < with one pair of surrounding
     * quotes and the spaces removed, and the address is the text between the first < and the first
     * >. "Support Desk" <d@h> gives name Support Desk and address d@h. Without brackets the whole
     * value is the address; an empty name is derived from the address.
     */
    private MailAddress makeMailAddress(String value) {
        MailAddress result = new MailAddress();
        String name;
        String email;
        if (value.contains("<") && value.contains(">")) {
            name = value.substring(0, value.indexOf("<")).trim();

            if (name.startsWith("\"")) {
                name = name.substring(1, name.length());
            }
            if (name.endsWith("\"")) {
                name = name.substring(0, name.length() - 1);
            }
            name = name.trim();

            email = value.substring(value.indexOf("<") + 1, value.indexOf(">"));
        } else {
            name = "";
            email = value;
        }

        if (name.length() == 0) {
            name = makeNameFromEMail(email);
        }

        result.name = name;
        result.email = email;
        return result;
    }

    /**
     * Uses the part before the first @, turns dots into spaces and uppercases the first letter and
     * each letter after a space, so sales.team becomes Sales Team. An empty local part stays
     * empty.
     */
    private String makeNameFromEMail(String email) {
        String result;
        if (email.contains("@")) {
            result = email.substring(0, email.indexOf("@"));
        } else {
            result = email;
        }
        if (result.length() > 0) {
            result = result.replace(".", " ");
            result = result.substring(0, 1).toUpperCase() + result.substring(1, result.length());
            for (int i = 1; i < result.length(); i++) {
                if (result.charAt(i - 1) == ' ') {
                    result = result.substring(0, i) + result.substring(i, i + 1).toUpperCase() + result.substring(i + 1, result.length());
                }
            }
        }
        return result;
    }

}
