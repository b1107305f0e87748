/*
 * Drives the watch app's screens, cards, notification service and complications against a phone
 * half that serves GreenMail IMAP accounts, with both halves in this Robolectric process. The
 * helpers read a screen as the text of its shown TextViews, find views by type, tap drawer actions
 * by their title and type on the watch keyboard. That way tests act as a user would and match what
 * is displayed. started() captures the intent a screen's static starter builds, so each screen
 * opens with the app's own intent. Answers from the phone or server arrive asynchronously and are
 * awaited with LinkTestSupport.waitFor or settle.
 */
package com.jalnetra.wearmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.wear.connection.CompanionApp;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;

/**
 * The watch mail app's screens, cards and complication, with the phone half serving an IMAP
 * account from GreenMail over the data-layer link, both halves in this process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WatchApplication.class)
// GreenMail's TLS server sockets need the JDK's TLS; Conscrypt refuses the cipher list they set
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WatchMailTest {
    /**
     * Serves as both address and login of the server user, and as the account key on the watch.
     */
    private static final String ME = "me@example.com";

    /**
     * The phone half's application, taken from LinkTestSupport after both halves start. Account
     * resources and settings are read from it.
     */
    private Application phone;
    private WatchApplication watch;
    private GreenMail server;
    private GreenMailUser user;

    @Before
    public void setUp() {
        // Ports 0 with dynamicPort bind free loopback ports. addAccount reads the real ones back
        // after start.
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort();
        ServerSetup smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort();
        // the first TLS server of a run takes a while to start under Robolectric
        imaps.setServerStartupTimeout(60000);
        smtps.setServerStartupTimeout(60000);
        server = new GreenMail(new ServerSetup[]{imaps, smtps});
        server.start();
        // Login ME with password "secret", which is the password addAccount always sends.
        user = server.setUser(ME, ME, "secret");
        watch = LinkTestSupport.startBoth();
        phone = LinkTestSupport.phone();
    }

    /**
     * The server is stopped first, then every provider in the MailApiBase singleton is shut down,
     * so no account survives into the next test.
     */
    @After
    public void tearDown() {
        server.stop();
        for (MailApiBase.MailProvider provider : MailApiBase.getInstance().getProviders()) {
            provider.shutdown();
        }
    }

    /**
     * Registers an IMAP account on the phone half right away, always with the password "secret". A
     * server user with that address and password must exist first, as twoAccountsAreListed
     * arranges for the second address.
     */
    private void addAccount(String email) throws Exception {
        MailApiBase.IMAPAccountData account = new MailApiBase.IMAPAccountData();
        account.email = email;
        account.password = "secret";
        account.imapServer = "127.0.0.1";
        account.port = server.getImaps().getPort();
        account.smtpServer = "127.0.0.1";
        account.smtpPort = server.getSmtps().getPort();
        // The third security entry accepts the server's own certificate.
        account.securityType = phone.getResources().getStringArray(R.array.add_account_security_types)[2];
        MailApiBase.getInstance().addIMAPAccount(account);
    }

    /**
     * Builds the mail from raw header text with a "Friend" display name and the current date. The
     * Message-ID is built from the subject, so two deliveries with the same subject share an ID.
     */
    private void deliver(String subject, String text) {
        // raw text: javax.mail's content handlers on the class path do not suit GreenMail's jakarta.mail
        user.deliver(GreenMailUtil.newMimeMessage("From: Friend <friend@example.com>\r\nTo: " + ME + "\r\nSubject: " + subject
                + "\r\nDate: " + new MailDateFormat().format(new Date()) + "\r\nMessage-ID: <" + subject + "@example.com>"
                + "\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\n" + text + "\r\n"));
    }

    /**
     * Wraps the checked exceptions of the folder lookup in AssertionError, so the method can be
     * used inside waitFor lambdas, as the card-action test does.
     */
    private int serverCount(String folder) {
        try {
            return server.getManagers().getImapHostManager().getFolder(user, folder).getMessageCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The watch's inbox as the phone last sent it. */
    private ArrayList<MailApi.MailThread> watchInbox(int threads) {
        final List<ArrayList<MailApi.MailThread>> received = new ArrayList<>();
        // a context of its own: PhoneData keeps one callback per context and selector, and the
        // watch application's is MailApi's own (the cards)
        final Context context = new ContextWrapper(watch);
        MailApi.getInstance().queryInbox(ME, new PhoneData.PhoneDataCallback<ArrayList<MailApi.MailThread>>() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onDataReceived(ArrayList<MailApi.MailThread> data) {
                received.add(data);
            }
        });
        LinkTestSupport.waitFor(() -> !received.isEmpty() && received.get(received.size() - 1).size() == threads);
        return received.get(received.size() - 1);
    }

    /**
     * Reports the SEEN flag of the first inbox message with this subject. It returns false when no
     * message has that subject, and rethrows failures as AssertionError for use in waitFor.
     */
    private boolean seenOnServer(String subject) {
        try {
            for (StoredMessage message : server.getManagers().getImapHostManager().getFolder(user, "INBOX").getMessages()) {
                if (message.getMimeMessage().getSubject().equals(subject)) {
                    return message.getFlags().contains(Flags.Flag.SEEN);
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null intent is allowed, as the account-list tests pass. Setup runs the activity through
     * create, start and resume.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Calls a static starter of a screen from a plain activity and returns the intent it started. */
    private static Intent started(Starter starter) {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        starter.start(parent);
        return shadowOf(parent).getNextStartedActivity();
    }

    /**
     * Lets a test pass a static starter as a lambda.
     */
    private interface Starter {
        void start(Activity parent);
    }

    /**
     * Gives the visible text of a view tree, one TextView per line.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Reads the activity's whole window, starting from the decor view.
     */
    private static String screen(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** The views of one type on a screen, in layout order. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /**
     * Searches from the activity's decor view into a new list.
     */
    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    /** The drawer action with this title. */
    private static ActivityActionDrawerItem action(Activity activity, int title) {
        String label = activity.getString(title);
        for (ActivityActionDrawerItem item : views(activity, ActivityActionDrawerItem.class)) {
            if (views(item, TextView.class, new ArrayList<TextView>()).get(0).getText().toString().equals(label)) {
                return item;
            }
        }
        throw new AssertionError("no action " + label + " in " + screen(activity));
    }

    /** Taps the drawer action with this title. */
    private static void tapAction(Activity activity, int title) {
        // Uses the drawer item's click, not a touch, to run the action.
        action(activity, title).click();
    }

    /** Touches a view: down, then up. */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Taps keys of the screen's watch keyboard; "\n" is its enter key. */
    private static void type(WearActivityBase activity, String keys) {
        for (char key : keys.toCharArray()) {
            if (key == '\n') {
                for (ImageView icon : views(activity.getKeyboard(), ImageView.class, new ArrayList<ImageView>()))
                    if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.key_enter)
                        tap(icon);
                continue;
            }
            for (TextView label : views(activity.getKeyboard(), TextView.class, new ArrayList<TextView>()))
                if (label.isShown() && label.getText().toString().equals(String.valueOf(key))) {
                    label.performClick();
                    break;
                }
        }
    }

    /**
     * Returns the first WearListView on the screen. The cast is unchecked because views() is given
     * the raw class.
     */
    @SuppressWarnings("unchecked")
    private static <T> WearListView<T> list(Activity activity) {
        return views(activity, WearListView.class).get(0);
    }

    @Test
    public void oneAccountOpensItsInbox() throws Exception {
        addAccount(ME);

        // With a single account, the list screen opens that account's inbox by itself and
        // finishes.
        MailAccountsActivity accounts = open(MailAccountsActivity.class, null);
        LinkTestSupport.waitFor(accounts::isFinishing);

        Intent inbox = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MailInboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(ME, inbox.getStringExtra("EXTRA_ACCOUNT"));
    }

    @Test
    public void twoAccountsAreListed() throws Exception {
        // The second address needs its own server user, or addAccount's login for it fails.
        server.setUser("work@example.com", "work@example.com", "secret");
        addAccount(ME);
        addAccount("work@example.com");

        MailAccountsActivity accounts = open(MailAccountsActivity.class, null);
        LinkTestSupport.waitFor(() -> screen(accounts).contains("work@example.com"));

        assertTrue(screen(accounts).contains(ME));
        // With two accounts the list stays open for a choice.
        assertTrue(!accounts.isFinishing());
    }

    @Test
    public void withoutAccountsTheListSaysSoAndALinkedWatchOffersNoInstall() {
        // the watch records in its own storage that it reached the phone
        LinkTestSupport.waitFor(() -> CompanionApp.hasEverConnected(watch));
        MailAccountsActivity accounts = open(MailAccountsActivity.class, null);
        LinkTestSupport.settle(2000);

        assertTrue(screen(accounts).contains(accounts.getString(R.string.no_accounts)));
        assertNull(shadowOf(accounts).getNextStartedActivity());
    }

    @Test
    public void inboxShowsOurMails() throws Exception {
        deliver("Lunch", "At noon?");
        deliver("Invoice", "Paid.");
        addAccount(ME);

        MailInboxActivity inbox = open(MailInboxActivity.class, MailInboxActivity.getStartIntent(watch, ME));
        LinkTestSupport.waitFor(() -> screen(inbox).contains("Invoice"));

        String text = screen(inbox);
        // Each inbox row shows subject and text together in one TextView, such as "Lunch At
        // noon?".
        assertTrue(text, text.contains("Lunch At noon?"));
        assertTrue(text, text.contains("Invoice Paid."));
    }

    @Test
    public void threadShowsItsMessageAndArchiveRemovesItOnTheServer() throws Exception {
        deliver("Lunch", "At noon?");
        addAccount(ME);
        MailApi.MailThread thread = watchInbox(1).get(0);

        // The thread is the one the phone sent to the watch, so the screen opens with its real
        // ids.
        MailThreadActivity activity = open(MailThreadActivity.class, MailThreadActivity.getStartIntent(watch, ME, thread, false));
        String text = screen(activity);
        assertTrue(text, text.contains("Lunch"));
        assertTrue(text, text.contains("At noon?"));

        tapAction(activity, R.string.archive);
        LinkTestSupport.waitFor(activity::isFinishing);
        // Archiving moves the mail on the server: INBOX drops to 0 and Archive holds 1.
        assertEquals(0, serverCount("INBOX"));
        assertEquals(1, serverCount("Archive"));
    }

    @Test
    public void aStarStaysWhenTheQuotedTextIsShown() throws Exception {
        // The second line is quoted with "> ", so the screen hides it until more_text is tapped.
        deliver("Lunch", "Sure.\r\n> At noon?");
        addAccount(ME);
        MailThreadActivity activity = open(MailThreadActivity.class, MailThreadActivity.getStartIntent(watch, ME, watchInbox(1).get(0), false));

        tapAction(activity, R.string.star);
        // The star shows as a mark directly before the sender's name.
        LinkTestSupport.waitFor(() -> screen(activity).contains("\u2605Friend"));
        // Clicks the more_text label to expand the quoted text. The star must then still stand
        // before "Friend".
        for (TextView view : views(activity, TextView.class)) {
            if (view.getText().toString().equals(activity.getString(R.string.more_text))) {
                view.performClick();
            }
        }

        String text = screen(activity);
        assertTrue(text, text.contains("At noon?") && text.contains("\u2605Friend"));
        // the action unstars now
        tapAction(activity, R.string.starred);
        LinkTestSupport.waitFor(() -> !screen(activity).contains("\u2605Friend"));
    }

    /**
     * The recipient passed to the compose starters, with display name and address.
     */
    private static MailApi.MailAddress friend() {
        MailApi.MailAddress friend = new MailApi.MailAddress();
        friend.name = "Friend";
        friend.email = "friend@example.com";
        return friend;
    }

    @Test
    public void composeSendsAMailThatArrives() throws Exception {
        addAccount(ME);

        MailComposeActivity compose = open(MailComposeActivity.class,
                started(parent -> MailComposeActivity.compose(parent, 1, ME, friend())));
        // the subject is typed on the watch keyboard; its enter key moves on to the message
        type(compose, "plans\n");
        List<EditText> fields = views(compose, EditText.class);
        assertTrue(fields.get(1).isFocused());
        fields.get(1).setText("See you at eight.");
        tapAction(compose, R.string.send);

        // Sending goes through the account's SMTP server, so exactly one received message appears
        // there, with the typed subject, body and recipient.
        LinkTestSupport.waitFor(() -> server.getReceivedMessages().length == 1);
        MimeMessage sent = server.getReceivedMessages()[0];
        assertEquals("plans", sent.getSubject());
        assertTrue(GreenMailUtil.getBody(sent).contains("See you at eight."));
        assertTrue(sent.getAllRecipients()[0].toString().contains("friend@example.com"));
        LinkTestSupport.waitFor(compose::isFinishing);
    }

    @Test
    public void aFileSharedOnTheWatchArrivesAttached() throws Exception {
        addAccount(ME);
        // '+' and '%' in the name are kept, on the watch and in the mail
        File notes = new File(watch.getFilesDir(), "Q1+Q2 at 50%.txt");
        Files.write(notes.toPath(), "Milk, bread".getBytes(StandardCharsets.UTF_8));

        MailComposeActivity compose = open(MailComposeActivity.class, started(parent ->
                MailComposeActivity.shareStandalone(parent, 1, ME, friend(), "Notes", "Here they are.", Uri.fromFile(notes), null)));
        assertTrue(screen(compose), screen(compose).contains("Q1+Q2 at 50%.txt"));
        tapAction(compose, R.string.send);

        LinkTestSupport.waitFor(() -> server.getReceivedMessages().length == 1);
        String body = GreenMailUtil.getBody(server.getReceivedMessages()[0]);
        assertTrue(body, body.contains("Q1+Q2 at 50%.txt") && body.contains("Milk, bread"));
    }

    /** The phone's address book, holding one contact; what is added to it is kept. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI.toString())
                    && "alice example alice@example.com".contains(uri.getLastPathSegment().toLowerCase())) {
                cursor.addRow(new Object[]{"Alice Example", "alice@example.com"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Holds every inserted row for this provider instance; the test reads it from the instance
         * setupContentProvider returned.
         */
        final List<ContentValues> added = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The id is the new list size, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void recipientSearchFindsOurContactOrAddsATypedAddress() throws Exception {
        // Registered under the contacts authority, so the phone's contact lookups reach this
        // provider.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        addAccount(ME);
        // the phone answers the watch in turn on one queue: the first inbox load and the
        // favourites go before the search
        watchInbox(0);

        MailChooseRecipientActivity choose = open(MailChooseRecipientActivity.class,
                started(parent -> MailChooseRecipientActivity.compose(parent, 1, ME)));
        // Typing begins only after the progress bar is gone, once the first load has finished.
        LinkTestSupport.waitFor(() -> views(choose, ProgressBar.class).get(0).getVisibility() != View.VISIBLE);
        views(choose, EditText.class).get(0).setText("ali");
        // "ali" must reach the phone and come back as exactly one contact, Alice.
        LinkTestSupport.waitFor(() -> list(choose).getItems().size() == 1);

        MailApi.EmailContact contact = (MailApi.EmailContact) list(choose).getItems().get(0);
        assertEquals("alice@example.com", contact.email);
        LinkTestSupport.waitFor(() -> screen(choose).contains("Alice Example\nalice@example.com"));

        // an address that no contact has is offered as new; choosing it adds it to the phone's contacts
        views(choose, EditText.class).get(0).setText("new@example.org");
        // A typed address no contact has comes back as one entry whose exists is false.
        LinkTestSupport.waitFor(() -> list(choose).getItems().size() == 1
                && !((MailApi.EmailContact) list(choose).getItems().get(0)).exists);
        // The first item sits after the list's headers. Choosing it starts compose and inserts the
        // address into the contacts provider.
        list(choose).performItemClick(null, list(choose).getHeaderViewsCount(), 0);
        assertEquals(MailComposeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        LinkTestSupport.waitFor(() -> contacts.added.stream().anyMatch(
                values -> "new@example.org".equals(values.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS))));
    }

    @Test
    public void searchTypedOnTheKeyboardRunsOnThePhone() throws Exception {
        deliver("Lunch", "At noon?");
        deliver("Invoice", "Paid.");
        // Marks only "Invoice" as seen, so "Lunch" stays unread. The inbox after the search then
        // still has unread mail and mark_all_read must stay enabled.
        for (StoredMessage message : server.getManagers().getImapHostManager().getFolder(user, "INBOX").getMessages()) {
            message.setFlag(Flags.Flag.SEEN, message.getMimeMessage().getSubject().equals("Invoice"));
        }
        addAccount(ME);
        MailInboxActivity inbox = open(MailInboxActivity.class, MailInboxActivity.getStartIntent(watch, ME));
        // Both threads are listed before the search starts, so the later count of 1 comes from the
        // filter.
        LinkTestSupport.waitFor(() -> list(inbox).getItems().size() == 2);

        tapAction(inbox, R.string.search);
        LinkTestSupport.settle(100); // the search field is laid out
        type(inbox, "invoice");
        // a touch beside the keys closes the keyboard, which enters the filter
        tap(inbox.getKeyboard().findViewById(R.id.keyboardOutsideTouchLayout));

        LinkTestSupport.waitFor(() -> list(inbox).getItems().size() == 1);
        // Exactly one thread matches "invoice", and it is the Invoice mail.
        assertEquals("Invoice", ((MailApi.MailThread) list(inbox).getItems().get(0)).messages.get(0).subject);

        // the result is read; leaving the search binds the actions to the inbox again, which is not
        for (TextView view : views(inbox, TextView.class)) {
            if (view.getText().toString().equals("\u2715")) {
                view.performClick();
            }
        }
        // Leaving the search restores both threads.
        assertEquals(2, list(inbox).getItems().size());
        assertTrue(action(inbox, R.string.mark_all_read).isEnabled());
    }

    @Test
    public void anInboxUpdateDuringTheDeleteCountdownLeavesBothMails() throws Exception {
        deliver("Lunch", "At noon?");
        deliver("Invoice", "Paid.");
        addAccount(ME);
        MailInboxActivity inbox = open(MailInboxActivity.class, MailInboxActivity.getStartIntent(watch, ME));
        LinkTestSupport.waitFor(() -> list(inbox).getItems().size() == 2);
        // A copy of the list before the delete. The loop below ends as soon as the shown items
        // differ from it.
        List<Object> shown = new ArrayList<>(list(inbox).getItems());

        tapAction(inbox, R.string.delete);
        // the phone sends the inbox again while the countdown runs; the looper's clock stands still meanwhile
        MailApi.getInstance().reloadInbox(ME);
        // Idles the main looper in 5 ms steps for at most 30 s of real time, until the inbox
        // update changes the list.
        for (long end = System.currentTimeMillis() + 30000; list(inbox).getItems().equals(shown) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // settle runs past the countdown's end. After that, no drawer item may still read
        // deleting, and the server must still hold both mails.
        LinkTestSupport.settle(3000); // past the countdown

        // the update ended the countdown: nothing is deleting, and both mails stay
        assertNotEquals(shown, list(inbox).getItems());
        for (ActivityActionDrawerItem item : views(inbox, ActivityActionDrawerItem.class)) {
            assertNotEquals(inbox.getString(R.string.deleting), views(item, TextView.class, new ArrayList<TextView>()).get(0).getText().toString());
        }
        assertEquals(2, serverCount("INBOX"));
    }

    @Test
    public void chosenCategoriesReachThePhoneSettings() throws Exception {
        addAccount(ME);

        MailSelectCategoryActivity categories = open(MailSelectCategoryActivity.class,
                started(parent -> MailSelectCategoryActivity.show(parent, 1, ME, new ArrayList<String>())));
        WearListView<Object> list = list(categories);
        // the third entry is "Social", Gmail's CATEGORY_SOCIAL
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);

        // The choice is stored in the phone's settings for this account, as exactly one category.
        LinkTestSupport.waitFor(() -> AccountSettings.getSelectedCategories(phone, ME).contains("CATEGORY_SOCIAL"));
        assertEquals(1, AccountSettings.getSelectedCategories(phone, ME).size());
    }

    @Test
    public void newMailPostsACardAndReadingItRemovesIt() throws Exception {
        deliver("First", "one");
        addAccount(ME);
        // Waits for the first load, so "Second" arrives as an update that can post a card.
        watchInbox(1);
        NotificationManager notifications = (NotificationManager) watch.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver("Second", "two");
        // the phone's IMAP push reloads the inbox; the watch's update posts a card for the new thread
        for (int i = 0; i < 3 && shadowOf(notifications).size() == 0; i++) {
            try {
                LinkTestSupport.waitFor(() -> shadowOf(notifications).size() > 0);
            } catch (AssertionError notYet) {
            }
        }
        assertEquals(1, shadowOf(notifications).size());

        // The newest thread comes first, so index 0 is "Second".
        MailApi.MailThread second = watchInbox(2).get(0);
        assertEquals("Second", second.messages.get(0).subject);
        open(MailThreadActivity.class, MailThreadActivity.getStartIntent(watch, ME, second, false));
        // Checked right after opening with no wait: opening the thread removes its card at once.
        // Marking it read on the server happens later, so that part is polled.
        assertEquals(0, shadowOf(notifications).size());
        // opening it marks it read on the server
        LinkTestSupport.waitFor(() -> seenOnServer("Second"));
    }

    @Test
    public void cardActionArchivesTheThreadOnTheServer() throws Exception {
        deliver("Lunch", "At noon?");
        deliver("Invoice", "Paid.");
        addAccount(ME);
        MailApi.MailThread thread = watchInbox(2).get(0);

        // the archive action of the thread's card, as the system starts it
        Intent archive = shadowOf(MailNotificationIntentService.getArchivePendingIntent(watch, ME, thread)).getSavedIntent();
        Robolectric.buildService(MailNotificationIntentService.class, archive).create().startCommand(0, 1);

        // Archiving leaves one of the two mails in INBOX.
        LinkTestSupport.waitFor(() -> serverCount("INBOX") == 1);
    }

    @Test
    public void composeComplicationOpensTheAccountChooser() throws Exception {
        // The update request asks for an icon-type complication, so the icon and tap action must
        // be stored.
        Robolectric.buildService(ComposeMailComplication.class,
                new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST)
                        .putExtra("android.support.wearable.complications.EXTRA_COMPLICATION_TYPE", ComplicationData.TYPE_ICON))
                .create().startCommand(0, 1);

        assertEquals(R.drawable.action_write, ComplicationsData.getIcon(watch, "COMPOSE_MAIL_COMPLICATION"));
        Intent tap = ComplicationsData.getTapActionIntent(watch, "COMPOSE_MAIL_COMPLICATION");
        assertEquals(MailChooseComposeAccountActivity.class.getName(), tap.getComponent().getClassName());

        // with one account the chooser goes on to the recipient screen
        addAccount(ME);
        // With one account, the chooser goes straight to the recipient screen and finishes.
        MailChooseComposeAccountActivity chooser = open(MailChooseComposeAccountActivity.class, tap);
        LinkTestSupport.waitFor(chooser::isFinishing);
        assertEquals(MailChooseRecipientActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedTextGoesToTheRecipientChooser() throws Exception {
        addAccount(ME);
        // The share intent is limited to the phone's package, so the activity query resolves only
        // within the app.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(phone.getPackageName())
                .putExtra(Intent.EXTRA_SUBJECT, "A link").putExtra(Intent.EXTRA_TEXT, "http://example.com/");
        // the manifest's share filter leads a shared text here
        assertEquals(MailShareActivity.class.getName(),
                phone.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);

        MailShareActivity activity = open(MailShareActivity.class, share.setClass(phone, MailShareActivity.class));
        LinkTestSupport.waitFor(activity::isFinishing);
        Intent choose = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailChooseRecipientActivity.class.getName(), choose.getComponent().getClassName());
        // The shared subject and text are passed on to the recipient chooser unchanged.
        assertEquals("A link", choose.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://example.com/", choose.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSendersVibrationAppliesToItsMailsOnly() {
        final MailApi.MailMessage message = new MailApi.MailMessage();
        message.from.name = "Friend";
        message.from.email = "friend@example.com";
        MailVibrateSettingsActivity settings = open(MailVibrateSettingsActivity.class,
                started(parent -> MailVibrateSettingsActivity.show(parent, ME, message)));
        WearListView<Object> list = list(settings);
        // no topic: the entries are the sender and the account
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent record = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(record, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_KEY", record.getStringExtra("EXTRA_KEY")).putExtra("EXTRA_PATTERN", "0,300,200,300"));

        assertEquals("0,300,200,300", AccountSettings.vibrateCardPattern(settings, ME, message));
        MailApi.MailMessage other = new MailApi.MailMessage();
        other.from.email = "bob@example.com";
        // A different sender does not inherit the pattern; it gets "default".
        assertEquals("default", AccountSettings.vibrateCardPattern(settings, ME, other));
    }

    @Test
    public void unreadComplicationCountsUnreadMailsAndAsksForUpdates() throws Exception {
        Robolectric.buildService(UnreadMailsComplication.class).create();
        while (shadowOf(watch).getNextStartedService() != null) ;
        deliver("Lunch", "At noon?");
        deliver("Invoice", "Paid.");
        addAccount(ME);
        watchInbox(2);

        // Both delivered mails are unread, so the complication text must become "2".
        LinkTestSupport.waitFor(() -> ComplicationsData.getText(watch, MailApi.UNREAD_MAILS_COMPLICATION).equals("2"));
        // the change asks the watch face to update the provider
        Intent update;
        // Skips started services until the one for UnreadMailsComplication. Its intent must carry
        // the update request action.
        do {
            update = shadowOf(watch).getNextStartedService();
        } while (!UnreadMailsComplication.class.getName().equals(update.getComponent().getClassName()));
        assertEquals(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST, update.getAction());
    }
}
