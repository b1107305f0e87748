/*
 * Runs the phone half of the mail app end to end against a GreenMail server that offers IMAPS and
 * SMTPS on loopback ports with one user. Each test adds accounts through the MailApiBase singleton
 * and then checks three things: what the watch half receives through MailApi queries, what lands
 * on the server, and how the phone's screens and settings react. setUp has to run before
 * imapAccount, because the ports come from the started server. tearDown shuts down every
 * registered provider before it stops the server. Results that arrive on other threads are polled
 * with LinkTestSupport.waitFor, so assertions never run before they arrive.
 */
package com.jalnetra.wearmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalnetra.LinkTestSupport;
import com.jalnetra.stubs.gmail.GmailServer;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;

/**
 * Phone mail: IMAP and Google accounts against mail servers on loopback (GreenMail, the Gmail
 * stand-in), served to the watch half over the data-layer link.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's IMAPS/SMTPS need the JDK's TLS
public class PhoneMailTest {
    /**
     * Serves as the mail address, the login name and the watch account key all at once, since
     * setUp registers the server user with this same string for both address and login.
     */
    private static final String ME = "me@example.com";

    /**
     * The Robolectric application of this test: its resources, shared preferences, account manager
     * and content resolver are the phone side's.
     */
    private Application phone;
    /**
     * Returned by startBoth; callbacks that stand for the watch take their context from it.
     */
    private WatchApplication watch;
    private GreenMail server;
    private GreenMailUser user;

    /**
     * Ports are given as 0 with dynamicPort, so each run binds free ports. imapAccount reads the
     * actual numbers back from the server once it is started.
     */
    @Before
    public void setUp() {
        phone = RuntimeEnvironment.getApplication();
        GmailServer.useJakartaMailHandlers();
        server = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort()});
        server.start();
        // The password "secret" is the one imapAccount("secret") sends. Any other value fails
        // login, which wrongImapPasswordIsRefused relies on.
        user = server.setUser(ME, ME, "secret");
        watch = LinkTestSupport.startBoth();
        LinkTestSupport.installFromPlayStore();
    }

    /**
     * Providers live in the MailApiBase singleton, so each one a test registered is shut down
     * here. The server is stopped only after that.
     */
    @After
    public void tearDown() {
        for (MailApiBase.MailProvider provider : MailApiBase.getInstance().getProviders()) {
            provider.shutdown();
        }
        server.stop();
    }

    /**
     * Builds IMAP account data whose IMAP and SMTP hosts are the running server's loopback ports.
     * Only the password varies, so tests can try a wrong or changed one. It must be called after
     * setUp, which starts the server.
     */
    private MailApiBase.IMAPAccountData imapAccount(String password) {
        MailApiBase.IMAPAccountData account = new MailApiBase.IMAPAccountData();
        account.email = ME;
        account.password = password;
        account.imapServer = "127.0.0.1";
        account.port = server.getImaps().getPort();
        account.smtpServer = "127.0.0.1";
        account.smtpPort = server.getSmtps().getPort();
        // "SSL/TLS (accept all certificates)": GreenMail's certificate is its own
        account.securityType = phone.getResources().getStringArray(R.array.add_account_security_types)[2];
        return account;
    }

    private void deliver(String subject, String text) {
        user.deliver(GreenMailUtil.createTextEmail(ME, "friend@example.com", subject, text, server.getSmtps().getServerSetup()));
    }

    /**
     * Reads a folder's message count from the server's host manager, not through the app.
     */
    private int serverCount(String folder) throws Exception {
        return server.getManagers().getImapHostManager().getFolder(user, folder).getMessageCount();
    }

    /** The watch's inbox query; the list keeps every answer, the latest last. */
    private List<ArrayList<MailApi.MailThread>> watchInbox(String account) {
        final List<ArrayList<MailApi.MailThread>> received = new ArrayList<>();
        // a context of its own: the watch MailApi's inbox callback (context: the watch app) would replace it
        final Context context = new ContextWrapper(watch);
        MailApi.getInstance().queryInbox(account, new PhoneData.PhoneDataCallback<ArrayList<MailApi.MailThread>>() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onDataReceived(ArrayList<MailApi.MailThread> threads) {
                received.add(threads);
            }
        });
        return received;
    }

    /**
     * Joins the subject of each thread's last message from the latest answer only, with ";" after
     * each one. For example, threads "Second" then "First" give "Second;First;". An empty list
     * gives "". Because of the trailing separators, a waitFor comparison checks count, order and
     * subjects exactly.
     */
    private static String lastSubjects(List<ArrayList<MailApi.MailThread>> received) {
        if (received.isEmpty()) {
            return "";
        }
        StringBuilder subjects = new StringBuilder();
        for (MailApi.MailThread thread : received.get(received.size() - 1)) {
            subjects.append(thread.messages.get(thread.messages.size() - 1).subject).append(";");
        }
        return subjects.toString();
    }

    /**
     * Waits on the wall clock rather than the looper's clock, so background threads such as the
     * push listener get real time. The deadline is computed once, before waitFor starts polling.
     */
    private static void waitRealTime(long millis) {
        final long end = System.currentTimeMillis() + millis;
        LinkTestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void imapAccountIsStoredAndItsInboxReachesTheWatch() throws Exception {
        // Delivered before the account exists, so the account's first inbox load carries it.
        deliver("Lunch", "At noon? Our channel: https://www.youtube.com/channel/UC42");

        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        List<ArrayList<MailApi.MailThread>> inbox = watchInbox(ME);
        // Waits until the latest answer holds exactly one thread, "Lunch".
        LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("Lunch;"));

        // The first message of the first thread in the latest answer.
        MailApi.MailMessage message = inbox.get(inbox.size() - 1).get(0).messages.get(0);
        assertEquals("friend@example.com", message.from.email);
        assertTrue(message.hyperText.contains("At noon?"));
        // a page of the video site that is no video gets no video mark
        assertTrue(message.hyperText, message.hyperText.contains("youtube.com/channel/UC42") && !message.hyperText.contains("\uD83C\uDFAC"));
        // reading it on the phone left it unread
        assertTrue(!message.read);

        // the "Accounts" and "IMAPAccounts" files bring the account back on the next start
        MailApiBase restarted = new MailApiBase(phone);
        restarted.init();
        assertEquals(ME, restarted.getProviders().get(0).getAccount());
        // This provider belongs to the fresh instance, not to the singleton, so tearDown would not
        // shut it down.
        restarted.getProviders().get(0).shutdown();
    }

    @Test
    public void wrongImapPasswordIsRefused() throws Exception {
        // A login the server refuses must come back as AuthenticationFailedException and leave no
        // provider behind.
        try {
            MailApiBase.getInstance().addIMAPAccount(imapAccount("wrong"));
            fail("login accepted");
        } catch (AuthenticationFailedException expected) {
        }
        assertTrue(MailApiBase.getInstance().getProviders().isEmpty());
    }

    @Test
    public void changedPasswordReplacesTheAccount() throws Exception {
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        MailApiBase.MailProvider first = MailApiBase.getInstance().getProviders().get(0);
        // Adding the same account with the same password again must keep the very same provider
        // object, which the reference comparison below checks.
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        assertTrue(first == MailApiBase.getInstance().getProviders().get(0));

        // After the server's password changes, adding the account with the new password replaces
        // the provider: the count stays 1, but the object is new.
        user.setPassword("changed");
        MailApiBase.getInstance().addIMAPAccount(imapAccount("changed"));

        assertEquals(1, MailApiBase.getInstance().getProviders().size());
        MailApiBase.MailProvider second = MailApiBase.getInstance().getProviders().get(0);
        assertTrue(first != second);
        deliver("After", "the change");
        // Nothing was delivered before the change, so the new provider's first thread must be
        // "After". This proves it can log in and load mail.
        assertEquals("After", second.reloadInbox(new ArrayList<MailApi.MailThread>()).get(0).messages.get(0).subject);
    }

    @Test
    public void newMailIsPushedToTheWatch() throws Exception {
        deliver("First", "one");
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        List<ArrayList<MailApi.MailThread>> inbox = watchInbox(ME);
        LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("First;"));
        // the push listener connects (and reloads once) within a few seconds; after that only IDLE reloads
        waitRealTime(4000);

        deliver("Second", "two");

        // Newest first: "Second" comes ahead of "First" in the latest answer.
        LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("Second;First;"));
    }

    @Test
    public void googleAccountChosenOnThePhoneReadsItsInboxFromGmail() throws Exception {
        // The account must appear in the phone's AccountManager as type com.google and be named in
        // the chooser's result, or it does not become a GMailProvider.
        String gmailAccount = "me@gmail.com";
        GmailServer gmail = new GmailServer(gmailAccount);
        try {
            // the settings that point GMailProvider at this machine
            phone.getSharedPreferences("GMailServers", Context.MODE_PRIVATE).edit()
                    .putString("gmail_root_url", gmail.getRootUrl())
                    .putString("gmail_imap_host", gmail.getImapHost())
                    .putString("gmail_imap_port", String.valueOf(gmail.getImapPort()))
                    .commit();
            shadowOf(AccountManager.get(phone)).addAccount(new Account(gmailAccount, "com.google"));
            // Plain SMTP to the Gmail test server's SMTP port puts the mail into that server's
            // store for the account.
            GreenMailUtil.sendTextEmail(gmailAccount, "friend@example.com", "Hello from Gmail", "Hi there",
                    new ServerSetup(gmail.getSmtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

            // the cross-promotion was seen before, so with no account the main screen opens the chooser itself
            phone.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE).edit().putInt("ShownVersion", 1).commit();
            // With the preference set and no accounts, setup alone makes the activity start the
            // account chooser for result. The test answers it with the account name.
            final PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
            // The chooser may be started after setup returns, so the test polls until a
            // started-for-result intent exists before taking it.
            LinkTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, gmailAccount));
            // The chosen account is added in the background; exactly one provider must appear.
            LinkTestSupport.waitFor(() -> MailApiBase.getInstance().getProviders().size() == 1);
            assertTrue(MailApiBase.getInstance().getProviders().get(0) instanceof GMailProvider);

            List<ArrayList<MailApi.MailThread>> inbox = watchInbox(gmailAccount);
            LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("Hello from Gmail;"));
            assertTrue(inbox.get(inbox.size() - 1).get(0).messages.get(0).hyperText.contains("Hi there"));

            // Gmail's push: IMAP IDLE through OAuth2Authenticator
            waitRealTime(4000);
            GreenMailUtil.sendTextEmail(gmailAccount, "friend@example.com", "Again", "More",
                    new ServerSetup(gmail.getSmtpPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            // The second mail arrives only through the Gmail provider's push, so the latest answer
            // must list it ahead of the first.
            LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("Again;Hello from Gmail;"));

            // mark all read goes out as one batch of thread modifications
            final List<String> outcome = new ArrayList<>();
            MailApi.getInstance().markAllThreadsAsRead(gmailAccount, inbox.get(inbox.size() - 1), outcome(outcome));
            LinkTestSupport.waitFor(() -> !outcome.isEmpty());
            assertEquals("success", outcome.get(0));
            assertEquals(0, gmail.getGreenMail().getManagers().getImapHostManager()
                    .getInbox(gmail.getGreenMail().getUserManager().getUser(gmailAccount)).getUnseenCount());
        } finally {
            // In finally, so the Gmail test servers stop even when an assertion fails.
            gmail.stop();
        }
    }

    /**
     * Adapts a phone action callback into a list of outcome strings: "success", "timeout" or "fail
     * " plus the reason. Tests wait for the list to be non-empty, then check its first entry.
     */
    private static PhoneActions.PhoneActionCallback outcome(final List<String> outcome) {
        return new PhoneActions.PhoneActionCallback() {
            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onTimeout() {
                outcome.add("timeout");
            }

            @Override
            public void onFail(String reason) {
                outcome.add("fail " + reason);
            }
        };
    }

    @Test
    public void replyFromTheWatchIsSentThroughTheAccountsSmtpServer() throws Exception {
        deliver("Question", "Coffee?");
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        // The thread comes straight from the provider's reloadInbox, so the reply uses the real
        // thread and message ids.
        MailApi.MailThread thread = MailApiBase.getInstance().getProviders().get(0).reloadInbox(new ArrayList<MailApi.MailThread>()).get(0);

        final List<String> outcome = new ArrayList<>();
        // The arguments are account, thread id, message id, a false flag, subject, body, a
        // signature-like line and a quote header. The body check below expects the original text
        // quoted as "> Coffee?".
        MailApi.getInstance().replyMessage(ME, thread.id, thread.messages.get(0).id, false, "Re: Question", "Yes",
                "Sent from my watch", "Friend wrote:", outcome(outcome));
        LinkTestSupport.waitFor(() -> !outcome.isEmpty());

        assertEquals("success", outcome.get(0));
        jakarta.mail.internet.MimeMessage[] received = server.getReceivedMessages();
        // the first is the question itself
        assertEquals(2, received.length);
        jakarta.mail.internet.MimeMessage reply = received[1];
        assertEquals("Re: Question", reply.getSubject());
        // The reply is addressed to the question's sender.
        assertEquals("friend@example.com", reply.getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(reply);
        assertTrue(body, body.contains("Yes") && body.contains("Sent from my watch") && body.contains("> Coffee?"));
    }

    @Test
    public void attachmentDetailsGiveTheWatchAThumbnailAndAPhoneFileUri() throws Exception {
        // The text part starts empty and is then replaced by a multipart holding "See the notes."
        // and notes.txt. saveChanges updates the headers to match the new content before delivery.
        jakarta.mail.internet.MimeMessage mail = GreenMailUtil.createTextEmail(ME, "friend@example.com", "Notes", "", server.getSmtps().getServerSetup());
        mail.setContent(GreenMailUtil.createMultipartWithAttachment("See the notes.", "remember the milk".getBytes(),
                "text/plain", "notes.txt", "notes"));
        mail.saveChanges();
        user.deliver(mail);
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        MailApi.MailMessage message = MailApiBase.getInstance().getProviders().get(0).reloadInbox(new ArrayList<MailApi.MailThread>()).get(0).messages.get(0);
        assertEquals("notes.txt", message.attachments.get(0).fileName);

        final List<MailApi.AttachmentDetailsResult> details = new ArrayList<>();
        // The watch application is the callback's context here, because no other query runs in
        // this test.
        MailApi.getInstance().queryAttachmentDetails(ME, message, message.attachments.get(0), new PhoneData.PhoneDataCallback<MailApi.AttachmentDetailsResult>() {
            @Override
            public Context getContext() {
                return watch;
            }

            @Override
            public void onDataReceived(MailApi.AttachmentDetailsResult result) {
                details.add(result);
            }
        });
        LinkTestSupport.waitFor(() -> !details.isEmpty());

        // The watch gets a non-empty thumbnail. The phone file URI must use the app's file
        // provider authority and, read through the phone's content resolver, return the
        // attachment's exact bytes.
        assertTrue(details.get(0).thumbnail.length > 0);
        android.net.Uri uri = android.net.Uri.parse(details.get(0).phoneFileUri);
        assertEquals("com.jalnetra.wearmail.fileprovider", uri.getAuthority());
        assertEquals("remember the milk", new String(org.apache.commons.io.IOUtils.toByteArray(phone.getContentResolver().openInputStream(uri))));
    }

    @Test
    public void removeAccountInItsSettingsAfterConfirmation() throws Exception {
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        AccountSettingsActivity activity = openAccountSettings();

        Preference remove = activity.findPreference("remove_account");
        // The click listener is invoked directly, not through the list. settle gives the
        // confirmation dialog time to show before it is read.
        remove.getOnPreferenceClickListener().onPreferenceClick(remove);
        LinkTestSupport.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button confirms. Afterwards the singleton must hold no provider, and the
        // settings screen must be finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LinkTestSupport.settle(100);

        assertTrue(MailApiBase.getInstance().getProviders().isEmpty());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the settings of ME through the EXTRA_ACCOUNT extra. Each call builds a new activity,
     * so a second call shows the values that were stored.
     */
    private AccountSettingsActivity openAccountSettings() {
        return Robolectric.buildActivity(AccountSettingsActivity.class,
                new Intent(phone, AccountSettingsActivity.class).putExtra("EXTRA_ACCOUNT", ME)).setup().get();
    }

    /** Taps the preference's row in the settings list. */
    private static void tapPreference(AccountSettingsActivity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Preference preference = activity.findPreference(key);
        int position = 0;
        while (list.getAdapter().getItem(position) != preference) {
            position++;
        }
        // Clicking through the list, with the row's view and id, goes through the settings list's
        // item click handling the way a user's tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void mainScreenListsTheAccountsAndOpensTheirSettings() throws Exception {
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.phoneList);
        // The list fills asynchronously, so the test polls until one row, the account address, is
        // shown.
        LinkTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(ME, list.getAdapter().getItem(0));

        // Tapping the row must start AccountSettingsActivity for that account, carried in
        // EXTRA_ACCOUNT.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ME, started.getStringExtra("EXTRA_ACCOUNT"));
    }

    @Test
    public void fullVersionCardStyleChangeShowsDemoCardsOnTheWatch() throws Exception {
        deliver("One", "1");
        deliver("Two", "2");
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        List<ArrayList<MailApi.MailThread>> inbox = watchInbox(ME);
        // Both mails must have reached the watch, newest first, before the style changes, so there
        // are threads to show as cards.
        LinkTestSupport.waitFor(() -> lastSubjects(inbox).equals("Two;One;"));
        // only test code sets the licence; in the app only a verified purchase does
        LicenseState.updateLicenseState(phone, true, false, false, false);
        AccountSettingsActivity activity = openAccountSettings();
        ShadowNotificationManager cards = shadowOf((NotificationManager) phone.getSystemService(Context.NOTIFICATION_SERVICE));
        // No cards exist before the change, so the two that appear come from tapping the style.
        assertEquals(0, cards.size());

        tapPreference(activity, "account_card_style_stack");

        LinkTestSupport.waitFor(() -> cards.size() == 2);
        // After the tap the stored setting for stacking cards is false.
        assertEquals(false, AccountSettings.stackCards(phone, ME));
    }

    @Test
    public void fullVersionSoundVolumeIsChosenAndShownWhenTheSettingsOpenAgain() throws Exception {
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        LicenseState.updateLicenseState(phone, true, false, false, false);

        tapPreference(openAccountSettings(), "account_card_sound_volume");
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the fourth entry of the volume list. Reopening the settings must show it as the
        // summary "100 percent", which proves it was stored.
        shadowOf(choices).clickOnItem(3);
        // the list posts its own dismiss to the dialog's window, which Robolectric leaves unattached
        choices.dismiss();
        LinkTestSupport.settle(100);

        Preference volume = openAccountSettings().findPreference("account_card_sound_volume");
        assertEquals("100 percent", volume.getSummary().toString());
    }

    @Test
    public void freeVersionSettingChangeOpensTheShop() throws Exception {
        MailApiBase.getInstance().addIMAPAccount(imapAccount("secret"));
        AccountSettingsActivity activity = openAccountSettings();

        // Without a licence, a tap on a setting opens the fragment tagged "shop". The setting
        // itself stays true.
        tapPreference(activity, "account_show_cards");
        LinkTestSupport.settle(500);

        assertNotNull(activity.getFragmentManager().findFragmentByTag("shop"));
        assertTrue(AccountSettings.showCards(phone, ME));
    }
}
