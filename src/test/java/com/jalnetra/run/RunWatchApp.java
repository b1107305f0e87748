/*
 * Drives the watch app under Robolectric and records what it shows. Each test starts the watch
 * half, either alone or with the phone half beside it through LinkTestSupport. It then asks
 * Connection whether a phone answers, opens MailAccountsActivity and hands the screen to shot,
 * which writes the visible text and a PNG. withPhone first starts a GreenMail server with IMAPS
 * and SMTPS on loopback and delivers mails. It registers two accounts through MailApiBase only
 * after startBoth has started the phone half, then opens an inbox and taps its first thread. Its
 * finally block shuts the mail providers down before it stops the server.
 */
package com.jalnetra.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearmail.MailAccountsActivity;
import com.jalnetra.wearmail.MailApiBase;
import com.jalnetra.wearmail.MailInboxActivity;
import com.jalnetra.wearmail.MailThreadActivity;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import jakarta.mail.internet.MailDateFormat;

/**
 * Starts the watch app under Robolectric (WatchApplication, then its launcher screen MailAccountsActivity),
 * prints whether it reached a phone and the text visible on the screen, and writes a screenshot to
 * target/watch-app.png (-Dwatch.png=PATH for another).
 * Watch alone:           mvn -q test -Dtest=RunWatchApp#alone -Dsurefire.failIfNoSpecifiedTests=false
 * Watch and phone linked in one process (PhoneApplication started beside it, on storage of its own):
 *                        mvn -q test -Dtest=RunWatchApp#withPhone -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's IMAPS/SMTPS need the JDK's TLS
public class RunWatchApp {
    /**
     * Robolectric's application is the watch half here, so startWatchAlone clears the link state
     * and runs its onCreate again, with no phone half in the process.
     */
    @Test
    @Config(application = WatchApplication.class)
    public void alone() throws Exception {
        // show's connection check gets no phone answer here, so the printed line says that no
        // phone app was reached.
        show(LinkTestSupport.startWatchAlone());
    }

    /**
     * With the phone half serving two IMAP accounts from a GreenMail server on loopback, holding a few
     * mails; also writes the first account's inbox to target/watch-inbox.png.
     */
    @Test
    @Config(application = WatchApplication.class)
    public void withPhone() throws Exception {
        // Port 0 with dynamicPort lets GreenMail choose free ports, so addAccount reads the real
        // ports back from getImaps and getSmtps rather than using fixed numbers.
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort();
        ServerSetup smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort();
        // Each server gets up to 60000 ms (one minute) to come up.
        imaps.setServerStartupTimeout(60000);
        smtps.setServerStartupTimeout(60000);
        GreenMail server = new GreenMail(new ServerSetup[]{imaps, smtps});
        server.start();
        // The finally block runs even when startup, an account or a screen fails, so the
        // providers' connections are shut and the server's ports are released.
        try {
            // Only this user gets the three mails below; the work account's inbox stays empty.
            // Both use the password "secret", which addAccount sends.
            GreenMailUser me = server.setUser("me@example.com", "me@example.com", "secret");
            server.setUser("work@example.com", "work@example.com", "secret");
            deliver(me, "Alice Example <alice@example.com>", "Lunch on Friday", "Shall we meet at noon at the usual place?");
            deliver(me, "Bob <bob@example.com>", "Invoice 2041", "The invoice is paid, thank you.");
            deliver(me, "Carol <carol@example.com>", "Photos", "Here are the photos from the trip.");
            // Robolectric's application is WatchApplication, so startBoth starts PhoneApplication
            // beside it on "phone_" storage and then reruns the watch's onCreate.
            WatchApplication watch = LinkTestSupport.startBoth();
            // addAccount goes through MailApiBase.getInstance(), so it has to come after startBoth
            // has started the phone half.
            addAccount(server, "me@example.com");
            addAccount(server, "work@example.com");
            show(watch);

            // The start intent names the account that holds the three delivered mails, so the
            // inbox has threads to list.
            Activity inbox = Robolectric.buildActivity(MailInboxActivity.class,
                    MailInboxActivity.getStartIntent(watch, "me@example.com")).setup().get();
            // Moves the looper clock 3 s in 150 steps of 20 ms, so work posted while the inbox
            // starts can finish before the screenshot.
            LinkTestSupport.settle(3000);
            shot(inbox, System.getProperty("watch.inbox.png", "target/watch-inbox.png"));

            // tap the first thread of the inbox
            ListView threads = find(inbox.getWindow().getDecorView(), ListView.class);
            // Position getHeaderViewsCount() is the first row after any header views; with one
            // header that is position 1. A null view and id 0 are passed because only the position
            // is needed.
            threads.performItemClick(null, threads.getHeaderViewsCount(), 0);
            // The click only records the intent on the inbox's shadow. getNextStartedActivity
            // takes that intent, and the thread screen is built from it here.
            Activity thread = Robolectric.buildActivity(MailThreadActivity.class,
                    shadowOf(inbox).getNextStartedActivity()).setup().get();
            LinkTestSupport.settle(1000);
            shot(thread, System.getProperty("watch.thread.png", "target/watch-thread.png"));
        } finally {
            // Each provider the phone half made for the accounts is shut down before the server it
            // talks to stops.
            for (MailApiBase.MailProvider provider : MailApiBase.getInstance().getProviders()) {
                provider.shutdown();
            }
            server.stop();
        }
    }

    /**
     * Builds a raw message with CRLF line ends; the empty line after the Content-Type header
     * separates the headers from the body. MailDateFormat gives the Date header the current time
     * in mail format.
     */
    private static void deliver(GreenMailUser user, String from, String subject, String text) {
        user.deliver(GreenMailUtil.newMimeMessage("From: " + from + "\r\nTo: " + user.getEmail() + "\r\nSubject: " + subject
                + "\r\nDate: " + new MailDateFormat().format(new Date()) + "\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\n"
                + text + "\r\n"));
    }

    /**
     * Fills in an account as the add-account form would, with both servers on loopback and the
     * ports the running GreenMail server was given.
     */
    private static void addAccount(GreenMail server, String email) throws Exception {
        MailApiBase.IMAPAccountData account = new MailApiBase.IMAPAccountData();
        account.email = email;
        account.password = "secret";
        account.imapServer = "127.0.0.1";
        account.port = server.getImaps().getPort();
        account.smtpServer = "127.0.0.1";
        account.smtpPort = server.getSmtps().getPort();
        // "SSL/TLS (accept all certificates)": GreenMail's certificate is its own
        account.securityType = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(com.jalnetra.wearmail.R.array.add_account_security_types)[2];
        // The account is added on the phone half's MailApiBase, which serves it to the watch over
        // the link.
        MailApiBase.getInstance().addIMAPAccount(account);
    }

    /**
     * Prints the watch's link state and then shows the accounts screen that the launcher opens.
     */
    private static void show(Context watch) throws Exception {
        // checkConnection answers through a callback. The one-element array stays null until the
        // answer comes, so the null check tells "no answer yet" apart from false.
        final Boolean[] connected = new Boolean[1];
        Connection.checkConnection(watch, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                connected[0] = isConnected;
            }
        });
        // waitFor runs the main looper, which lets the callback run; if no answer comes within 30
        // s, it throws an AssertionError.
        LinkTestSupport.waitFor(() -> connected[0] != null);
        System.out.println("=== Watch app: " + (connected[0] ? "linked to the phone app" : "no phone app reached") + " ===");

        // setup takes the activity through create, start and resume. settle then runs 2 s of
        // posted work, and the final idle runs whatever is due at that clock.
        Activity activity = Robolectric.buildActivity(MailAccountsActivity.class).setup().get();
        LinkTestSupport.settle(2000);
        shadowOf(Looper.getMainLooper()).idle();
        shot(activity, System.getProperty("watch.png", "target/watch-app.png"));
    }

    /** Prints the screen's visible text (also to the .txt beside the PNG) and writes the screenshot. */
    private static void shot(Activity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();

        StringBuilder text = new StringBuilder();
        collectText(screen, text);
        System.out.println("=== Watch app: visible text of " + activity.getClass().getSimpleName() + " ===");
        System.out.print(text);
        // Makes the parent folder before the .txt is written, so a fresh path such as target/...
        // works.
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        // The replaceAll strips only a trailing ".png". So "target/watch-app.png" gives
        // "target/watch-app.txt", while a path without that ending just gets ".txt" appended.
        Files.write(Paths.get(path.replaceAll("\\.png$", "") + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));

        // The bitmap takes the decor view's laid-out size, which the round 227dp xhdpi qualifier
        // sets, and the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(path);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath() + " ===");
    }

    /**
     * Searches depth-first, checking the view itself before its children in order. It returns the
     * first view of the given type, or null when there is none; a non-group view ends the loop at
     * once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Views that are not shown are skipped along with everything inside them. A TextView with text
     * adds one line, and empty ones add nothing. Groups are walked in child order, so the lines
     * follow the layout order.
     */
    private static void collectText(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
