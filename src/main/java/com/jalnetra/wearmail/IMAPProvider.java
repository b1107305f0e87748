/*
 * Runs one IMAP/SMTP mail account for the app's MailProvider interface. Requests open INBOX on a
 * shared store, which is reconnected when needed, do their work and close the folder. Errors are
 * wrapped in IOException. Push uses a second connection that runPushListener keeps in IMAP IDLE,
 * and any count or flag change there calls mailApi.onInboxChanged. Inbox and search results become
 * MailThread lists with one message per UID. A cached thread is reused when its UID-and-flags key
 * is unchanged. Mail is sent over SMTP with the same account login, either as plain text or as
 * multipart with attachments.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.util.ImageLoader;
import com.jalnetra.wearlibrary.phone.util.PdfViewer;
import com.jalnetra.wearlibrary.phone.util.TextToHyperText;
import com.jalnetra.wearlibrary.phone.util.UriHelper;
import com.jalnetra.wearmail.MailApi.EmailContact;
import com.jalnetra.wearmail.MailApi.MailAddress;
import com.jalnetra.wearmail.MailApi.MailAttachment;
import com.jalnetra.wearmail.MailApi.MailMessage;
import com.jalnetra.wearmail.MailApi.MailThread;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.protocol.IMAPProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.event.MessageChangedEvent;
import javax.mail.event.MessageChangedListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.util.ByteArrayDataSource;

/**
 * An IMAP/SMTP account over javax.mail. IMAP has no threads, so every INBOX message is a thread
 * of its own; thread and message ids are the message's UID in INBOX.
 */
public class IMAPProvider implements MailApiBase.MailProvider {

    /**
     * reloadInbox shows at most this many of the newest messages.
     */
    private static final int MAX_THREADS_LOADED_FROM_TOP = 50;

    private final Context context;
    private final MailApiBase mailApi;
    private final MailApiBase.IMAPAccountData account;
    /**
     * Built once from the account's settings; both the IMAP stores and the SMTP transports are
     * created from it.
     */
    private final Session session;
    /**
     * Connection for request-style calls. Only openInbox reads or replaces it, under the object
     * lock.
     */
    private IMAPStore store;
    /**
     * INBOX held open on its own connection for IDLE. openImapInbox sets it, runPushListener
     * clears it after a failure, and keepAlivePushListener pings through it.
     */
    private IMAPFolder imapFolder;
    /**
     * Once set it stays set; runPushListener exits after its current sleep or idle ends.
     */
    private boolean shutdown;

    public IMAPProvider(Context context, MailApiBase mailApi, MailApiBase.IMAPAccountData account) {
        this.context = context;
        this.mailApi = mailApi;
        this.account = account;
        this.session = A4SessionFactory.getInstance(IMAPHelpers.generatePropertiesOfAccount(context, account), null);
    }

    @Override
    public String getAccount() {
        return account.email;
    }

    /**
     * IMAP accounts are added with MailApiBase.addIMAPAccount; there is no chooser.
     */
    @Override
    public void startAccountChooserActivity(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * The login was checked when the account was added.
     */
    @Override
    public String checkAccountChooserAuthorization(Activity activity) {
        return account.email;
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    private IMAPStore connect() throws MessagingException {
        // "imaps" is the JavaMail protocol name for IMAP over SSL; the account's own port is used.
        IMAPStore newStore = (IMAPStore) session.getStore("imaps");
        newStore.connect(account.imapServer, account.port, account.email, account.password);
        return newStore;
    }

    /**
     * Opens INBOX on the shared store, connecting again when the connection was lost.
     */
    private synchronized IMAPFolder openInbox(int mode) throws MessagingException {
        // A missing or dropped store is replaced before the folder is opened, so callers need no
        // retry of their own.
        if (store == null || !store.isConnected()) {
            store = connect();
        }
        IMAPFolder inbox = (IMAPFolder) store.getFolder("INBOX");
        // Each call opens a separate folder object, which the caller must close in a finally
        // block.
        inbox.open(mode);
        return inbox;
    }

    private Message getMessage(IMAPFolder inbox, String id) throws MessagingException, IOException {
        // The id must be a decimal UID; text that is not a number throws NumberFormatException
        // rather than IOException.
        Message message = inbox.getMessageByUID(Long.parseLong(id));
        if (message == null) {
            throw new IOException("no message " + id);
        }
        // reading a mail leaves it unread; MarkReadAction marks it read
        ((IMAPMessage) message).setPeek(true);
        return message;
    }

    /**
     * Same loop as GMailProvider's: IMAP IDLE on INBOX, reopened with a growing pause after a
     * failure; every change calls onInboxChanged.
     */
    @Override
    public void runPushListener() {
        // The wait before each attempt, in milliseconds; the very first connection also waits 1
        // second.
        long backoff = 1000;
        while (!shutdown) {
            try {
                Thread.sleep(backoff);
                if (imapFolder == null) {
                    openImapInbox();
                }
                // Blocks until the server reports a change or the connection ends. The listeners
                // run from inside this call, and then the loop idles again.
                imapFolder.idle();
                backoff = 1000;
            } catch (Throwable e) {
                // Dropping the folder makes the next round open a fresh connection.
                imapFolder = null;
                // The wait doubles after each failure, 1, 2, 4 … 64 seconds, then stays at 64
                // until an idle succeeds.
                if (backoff < 64000) {
                    backoff = backoff * 2;
                }
            }
        }
    }

    @Override
    public void keepAlivePushListener() {
        try {
            if (!shutdown && imapFolder != null) {
                // Sends a NOOP on the IDLE connection to keep it active. Any error is swallowed,
                // and runPushListener deals with a dead connection.
                imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        protocol.simpleCommand("NOOP", null);
                        return null;
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    private void openImapInbox() throws MessagingException {
        Log.d("IMAPApi", "imap connect " + account.email);
        IMAPFolder folder = (IMAPFolder) connect().getFolder("INBOX");
        // Read-only is enough, since this connection only watches for changes.
        folder.open(Folder.READ_ONLY);
        // Added and removed messages and flag changes all lead to one call, and the inbox is
        // reloaded whatever the change was.
        folder.addMessageCountListener(new MessageCountListener() {
            @Override
            public void messagesAdded(MessageCountEvent e) {
                mailApi.onInboxChanged(account.email);
            }

            @Override
            public void messagesRemoved(MessageCountEvent e) {
                mailApi.onInboxChanged(account.email);
            }
        });
        folder.addMessageChangedListener(new MessageChangedListener() {
            @Override
            public void messageChanged(MessageChangedEvent e) {
                mailApi.onInboxChanged(account.email);
            }
        });
        imapFolder = folder;
        // anything that happened while disconnected is reloaded
        mailApi.onInboxChanged(account.email);
    }

    @Override
    public ArrayList<EmailContact> getFavoriteContacts() {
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

    /**
     * The newest 50 INBOX messages, newest first. A cached thread is reused while its UID and
     * flags are unchanged (both are in its historyId).
     */
    @Override
    public ArrayList<MailThread> reloadInbox(ArrayList<MailThread> oldInbox) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_ONLY);
            try {
                int count = inbox.getMessageCount();
                // For an empty folder no range is requested. Otherwise, for example, count 120
                // fetches 71 to 120 and count 30 fetches 1 to 30.
                Message[] messages = count == 0 ? new Message[0]
                        : inbox.getMessages(Math.max(1, count - MAX_THREADS_LOADED_FROM_TOP + 1), count);
                return makeThreads(inbox, messages, oldInbox);
            } finally {
                // false leaves messages flagged deleted in place; nothing is expunged by a read.
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ArrayList<MailThread> searchMailThreads(String query) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_ONLY);
            try {
                // A message matches when the query is in its subject, its sender or its body.
                Message[] found = inbox.search(new OrTerm(new SubjectTerm(query),
                        new OrTerm(new FromStringTerm(query), new BodyTerm(query))));
                Message[] messages = new Message[Math.min(20, found.length)];
                // The result keeps the last 20 entries of the search array; for 35 hits, entries
                // 15 to 34 are copied.
                System.arraycopy(found, found.length - messages.length, messages, 0, messages.length);
                return makeThreads(inbox, messages, new ArrayList<MailThread>());
            } finally {
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    private ArrayList<MailThread> makeThreads(IMAPFolder inbox, Message[] messages, ArrayList<MailThread> oldInbox) throws MessagingException, IOException {
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.ENVELOPE);
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        // Loads envelope, flags and UIDs for the whole batch in one request, instead of one round
        // trip per message in the loop.
        inbox.fetch(messages, profile);

        ArrayList<MailThread> result = new ArrayList<>();
        // Walking backwards puts the highest sequence number, the latest message in INBOX, first
        // in the result.
        for (int i = messages.length - 1; i >= 0; i--) {
            Message message = messages[i];
            ((IMAPMessage) message).setPeek(true);
            long uid = inbox.getUID(message);
            // UID times 4 plus Seen as 1 and Flagged as 2; for example, UID 10, read and not
            // starred, gives 41, and starring it gives 43.
            BigInteger historyId = BigInteger.valueOf(uid * 4 + (message.isSet(Flags.Flag.SEEN) ? 1 : 0)
                    + (message.isSet(Flags.Flag.FLAGGED) ? 2 : 0));
            MailThread thread = null;
            for (MailThread oldThread : oldInbox) {
                // A reused thread is the old object as it was; any change to read or starred gives
                // a new historyId and a rebuilt thread.
                if (oldThread.id.equals(String.valueOf(uid)) && oldThread.historyId.equals(historyId)) {
                    thread = oldThread;
                }
            }
            if (thread == null) {
                thread = new MailThread();
                thread.id = String.valueOf(uid);
                thread.historyId = historyId;
                // The thread's single message has the same id as the thread, the UID.
                thread.messages.add(makeMessage(thread.id, message));
            }
            result.add(thread);
        }
        return result;
    }

    private MailMessage makeMessage(String id, Message message) throws MessagingException, IOException {
        MailMessage mailMessage = new MailMessage();
        mailMessage.id = id;
        mailMessage.read = message.isSet(Flags.Flag.SEEN);
        mailMessage.starred = message.isSet(Flags.Flag.FLAGGED);
        // A missing subject becomes an empty string.
        mailMessage.subject = message.getSubject() == null ? "" : message.getSubject();
        List<MailAddress> from = makeMailAddresses(message.getFrom());
        if (from.size() > 0) {
            mailMessage.from = from.get(0);
        }
        mailMessage.to = makeMailAddresses(message.getRecipients(Message.RecipientType.TO));
        mailMessage.cc = makeMailAddresses(message.getRecipients(Message.RecipientType.CC));
        // Sent date first, then received date; with neither, time is 0.
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        mailMessage.time = date == null ? 0 : date.getTime();

        // HTML is preferred, as in GMailProvider; plain text when there is none or it fails.
        String body = getMessageBody(message, "text/html");
        if (body != null) {
            try {
                HtmlToHyperText hyperText = new HtmlToHyperText(body);
                mailMessage.hyperText = hyperText.getHyperText();
                mailMessage.snippet = hyperText.getSnippet();
            } catch (Throwable e) {
                body = null;
            }
        }
        if (body == null) {
            body = getMessageBody(message, "text/plain");
            if (body != null) {
                TextToHyperText hyperText = new TextToHyperText(body);
                mailMessage.hyperText = hyperText.getHyperText();
                mailMessage.snippet = hyperText.getSnippet();
            }
        }
        // Caps the body at 50000 characters, cutting mid-text if needed.
        if (mailMessage.hyperText.length() > 50000) {
            mailMessage.hyperText = mailMessage.hyperText.substring(0, 50000);
        }

        // Top-level parts with a file name are the attachments; the id is the part's index.
        if (message.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) message.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                if (part.getFileName() != null && part.getFileName().length() > 0) {
                    MailAttachment attachment = new MailAttachment();
                    attachment.id = String.valueOf(i);
                    attachment.fileName = part.getFileName();
                    attachment.size = part.getSize();
                    // Parameters and case are dropped; "Image/PNG; name=a.png" becomes
                    // "image/png".
                    attachment.mimeType = part.getContentType().split(";")[0].trim().toLowerCase();
                    mailMessage.attachments.add(attachment);
                }
            }
        }
        return mailMessage;
    }

    /**
     * Depth-first: the first part of the given type that is not an attachment.
     */
    private String getMessageBody(Part part, String mimeType) throws MessagingException, IOException {
        // A part of the wanted type marked as an attachment is skipped, so an attached .txt file
        // is not taken as the body.
        if (part.isMimeType(mimeType) && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return String.valueOf(part.getContent());
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String result = getMessageBody(multipart.getBodyPart(i), mimeType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private List<MailAddress> makeMailAddresses(Address[] addresses) {
        List<MailAddress> result = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                MailAddress mailAddress = new MailAddress();
                if (address instanceof InternetAddress) {
                    InternetAddress internetAddress = (InternetAddress) address;
                    mailAddress.email = internetAddress.getAddress();
                    // Without a personal name the address itself is shown as the name.
                    mailAddress.name = internetAddress.getPersonal() != null ? internetAddress.getPersonal() : internetAddress.getAddress();
                } else {
                    mailAddress.email = address.toString();
                    mailAddress.name = address.toString();
                }
                result.add(mailAddress);
            }
        }
        return result;
    }

    private void setFlag(String threadId, Flags.Flag flag, boolean set) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_WRITE);
            try {
                // The thread id is the message UID, so this flags exactly one message.
                getMessage(inbox, threadId).setFlag(flag, set);
            } finally {
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Copies the message to the folder (created when missing) and removes it from INBOX.
     */
    private void moveThread(String threadId, String folderName, boolean markRead) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_WRITE);
            try {
                Message message = getMessage(inbox, threadId);
                // The Seen flag is set before the copy, so the copy in the target folder is read
                // too.
                if (markRead) {
                    message.setFlag(Flags.Flag.SEEN, true);
                }
                Folder target = inbox.getStore().getFolder(folderName);
                if (!target.exists()) {
                    target.create(Folder.HOLDS_MESSAGES);
                }
                inbox.copyMessages(new Message[]{message}, target);
                // The original is flagged deleted only after the copy succeeded. If copying
                // throws, the message stays in INBOX.
                message.setFlag(Flags.Flag.DELETED, true);
            } finally {
                // true expunges on close, which removes every INBOX message flagged deleted, and
                // thus completes the move.
                inbox.close(true);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void markThreadAsRead(String threadId) throws IOException {
        setFlag(threadId, Flags.Flag.SEEN, true);
    }

    @Override
    public void markAllThreadsAsRead(ArrayList<MailThread> threads) throws IOException {
        // Each thread opens and closes INBOX on its own; the first failure stops the rest.
        for (MailThread thread : threads) {
            markThreadAsRead(thread.id);
        }
    }

    /**
     * Like Gmail's archive: out of INBOX and marked read.
     */
    @Override
    public void archiveThread(String threadId) throws IOException {
        moveThread(threadId, "Archive", true);
    }

    @Override
    public void deleteThread(String threadId) throws IOException {
        moveThread(threadId, "Trash", false);
    }

    @Override
    public void starThread(String threadId, String messageId) throws IOException {
        // The message id is a UID here, the same value as the thread id.
        setFlag(messageId, Flags.Flag.FLAGGED, true);
    }

    @Override
    public void unstarThread(String threadId, String messageId) throws IOException {
        setFlag(messageId, Flags.Flag.FLAGGED, false);
    }

    @Override
    public Uri getAttachmentFileUri(String messageId, MailAttachment attachment) throws IOException {
        // The authority must match a FileProvider declared for the app, or getUriForFile fails.
        return FileProvider.getUriForFile(context, "com.jalnetra.wearmail.fileprovider", loadAttachment(messageId, attachment));
    }

    /**
     * Same thumbnails as GMailProvider: images 100x100, a PDF's first page 200x200, else a 10x10 PNG.
     */
    @Override
    public byte[] loadAttachmentThumbnail(String messageId, MailAttachment attachment) throws IOException {
        File dataFile = loadAttachment(messageId, attachment);
        if (attachment.mimeType.startsWith("image/")) {
            return ImageLoader.loadImage(context, dataFile.getPath(), 100, 100, false);
        } else if (attachment.mimeType.equals("application/pdf") && PdfViewer.isSupported()) {
            return new PdfViewer().getPageContent(dataFile, 0, 200, 200);
        }
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x0ffeeeee);
        ByteArrayOutputStream bitmapOut = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapOut);
        return bitmapOut.toByteArray();
    }

    /**
     * Cached under files/attachments/imap_<account hash>_<uid>_<part>/<name>.
     */
    private File loadAttachment(String messageId, MailAttachment attachment) throws IOException {
        // One folder per account, message and part. The account part is the email's hash code in
        // hex, so equal file names from different mails do not collide.
        File folder = new File(new File(context.getFilesDir(), "attachments"),
                "imap_" + Integer.toString(account.email.hashCode(), 16) + "_" + messageId + "_" + attachment.id);
        // only the last path segment, so a file name from the mail cannot leave the folder
        File dataFile = new File(folder, new File(attachment.fileName).getName());
        // The file is downloaded on first use only, and later calls return the cached copy.
        if (!dataFile.exists()) {
            try {
                IMAPFolder inbox = openInbox(Folder.READ_ONLY);
                try {
                    Multipart multipart = (Multipart) getMessage(inbox, messageId).getContent();
                    // The index comes from the attachment id that makeMessage set from the part's
                    // position.
                    InputStream in = multipart.getBodyPart(Integer.parseInt(attachment.id)).getInputStream();
                    folder.mkdirs();
                    FileOutputStream out = new FileOutputStream(dataFile);
                    byte[] buffer = new byte[8192];
                    // Copies in chunks of 8192 bytes until read returns -1 at the end of the
                    // stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                } finally {
                    inbox.close(false);
                }
            } catch (MessagingException e) {
                throw new IOException(e);
            }
        }
        return dataFile;
    }

    /**
     * From as in GMailProvider: the real name and alias from the account settings.
     */
    private InternetAddress getFromAddress() throws MessagingException {
        String name = AccountSettings.getRealName(context, account.email);
        String alias = AccountSettings.getAlias(context, account.email);
        // An empty alias means the account address is the sender.
        String email = alias.length() == 0 ? account.email : alias;
        // The name is wrapped in quotes so that commas or other special characters in it parse as
        // one display name.
        return name.length() == 0 ? new InternetAddress(email) : new InternetAddress("\"" + name + "\" <" + email + ">");
    }

    private void send(MimeMessage message, String bodyText, List<BodyPart> attachments) throws MessagingException, IOException {
        message.setFrom(getFromAddress());
        // Without attachments the message is a single text part. Otherwise it is a multipart with
        // the text first and the attachments after it.
        if (attachments.isEmpty()) {
            message.setText(bodyText, "UTF-8");
        } else {
            Multipart multipart = new MimeMultipart();
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(bodyText, "UTF-8");
            multipart.addBodyPart(textPart);
            for (BodyPart attachment : attachments) {
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
        }
        // Updates the MIME headers to the content set above before the message is sent.
        message.saveChanges();
        // A new SMTP connection per mail, using the account's SMTP server and port and the IMAP
        // login; it is closed even when sending fails.
        Transport transport = session.getTransport("smtp");
        transport.connect(account.smtpServer, account.smtpPort, account.email, account.password);
        try {
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    private BodyPart makeAttachment(DataHandler dataHandler, String fileName) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(dataHandler);
        part.setFileName(fileName);
        part.setDisposition(Part.ATTACHMENT);
        return part;
    }

    @Override
    public void sendMail(MailAddress to, String subject, String text, String signature, Uri attachedFileUri) throws IOException {
        try {
            MimeMessage message = new MimeMessage(session);
            // The display name is encoded as UTF-8, so names outside ASCII survive in the header.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.email, to.name, "UTF-8"));
            message.setSubject(subject, "UTF-8");
            List<BodyPart> attachments = new ArrayList<>();
            if (attachedFileUri != null) {
                // The whole file is read into memory by ByteArrayDataSource and attached under its
                // own name and MIME type.
                attachments.add(makeAttachment(new DataHandler(new ByteArrayDataSource(
                        UriHelper.getInputStream(context, attachedFileUri), UriHelper.getMimeType(context, attachedFileUri))),
                        UriHelper.getFileName(context, attachedFileUri)));
            }
            // The user text, a blank line, then the signature.
            send(message, text + "\n\n" + signature, attachments);
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * The original's attachments go along; its plain text follows the quote.
     */
    @Override
    public void forwardMail(String threadId, String messageId, MailAddress to, String subject, String text, String signature, String quoteText) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_ONLY);
            try {
                Message original = getMessage(inbox, messageId);
                MimeMessage message = new MimeMessage(session);
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.email, to.name, "UTF-8"));
                message.setSubject(subject, "UTF-8");
                List<BodyPart> attachments = new ArrayList<>();
                if (original.isMimeType("multipart/*")) {
                    Multipart multipart = (Multipart) original.getContent();
                    for (int i = 0; i < multipart.getCount(); i++) {
                        BodyPart part = multipart.getBodyPart(i);
                        // Same rule as makeMessage: top-level parts with a file name are
                        // re-attached, each read fully into memory.
                        if (part.getFileName() != null && part.getFileName().length() > 0) {
                            attachments.add(makeAttachment(new DataHandler(new ByteArrayDataSource(
                                    part.getInputStream(), part.getContentType())), part.getFileName()));
                        }
                    }
                }
                String plain = getMessageBody(original, "text/plain");
                // Text, signature, quote header and then the original's plain text, each separated
                // by a blank line; a mail with no plain part gets no body after the quote.
                send(message, text + "\n\n" + signature + "\n\n" + quoteText + (plain != null ? "\n\n" + plain : ""), attachments);
            } finally {
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reply-To or From receives it; reply all adds the original To and Cc without this account.
     * The original plain text is quoted line by line.
     */
    @Override
    public void replyMail(String threadId, String messageId, boolean replyAll, String subject, String text, String signature, String quoteText) throws IOException {
        try {
            IMAPFolder inbox = openInbox(Folder.READ_ONLY);
            try {
                Message original = getMessage(inbox, messageId);
                // reply(false) addresses only the sender, Reply-To if present and otherwise From,
                // and links the reply to the original; the subject it sets is replaced below.
                MimeMessage message = (MimeMessage) original.reply(false);
                if (replyAll) {
                    for (Message.RecipientType type : new Message.RecipientType[]{Message.RecipientType.TO, Message.RecipientType.CC}) {
                        Address[] addresses = original.getRecipients(type);
                        for (int i = 0; addresses != null && i < addresses.length; i++) {
                            if (!((InternetAddress) addresses[i]).getAddress().equalsIgnoreCase(account.email)) {
                                message.addRecipient(type, addresses[i]);
                            }
                        }
                    }
                }
                message.setSubject(subject, "UTF-8");
                StringBuilder body = new StringBuilder(text + "\n\n" + signature + "\n\n" + quoteText);
                String plain = getMessageBody(original, "text/plain");
                if (plain != null) {
                    body.append("\n");
                    // Every line of the original gets a "> " prefix; "a\nb" becomes "> a" and ">
                    // b".
                    for (String line : plain.split("\n")) {
                        body.append("> ").append(line).append("\n");
                    }
                }
                send(message, body.toString(), new ArrayList<BodyPart>());
            } finally {
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }
}
