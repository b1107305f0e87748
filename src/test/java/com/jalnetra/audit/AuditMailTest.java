package com.jalnetra.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearmail.MailApi;
import com.jalnetra.wearmail.MailApiBase;
import com.jalnetra.wearmail.R;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.internet.MailDateFormat;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AuditMailTest {
    private static final String ME = "me@example.com";
    private Application phone;
    private WatchApplication watch;
    private GreenMail server;
    private GreenMailUser user;

    @Before
    public void setUp() {
        phone = RuntimeEnvironment.getApplication();
        ServerSetup imaps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort();
        ServerSetup smtps = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort();
        imaps.setServerStartupTimeout(60000);
        smtps.setServerStartupTimeout(60000);
        server = new GreenMail(new ServerSetup[]{imaps, smtps});
        server.start();
        user = server.setUser(ME, ME, "secret");
        watch = LinkTestSupport.startBoth();
    }

    @After
    public void tearDown() {
        server.stop();
        for (MailApiBase.MailProvider provider : MailApiBase.getInstance().getProviders()) provider.shutdown();
    }

    private void addAccount() throws Exception {
        MailApiBase.IMAPAccountData account = new MailApiBase.IMAPAccountData();
        account.email = ME;
        account.password = "secret";
        account.imapServer = "127.0.0.1";
        account.port = server.getImaps().getPort();
        account.smtpServer = "127.0.0.1";
        account.smtpPort = server.getSmtps().getPort();
        account.securityType = phone.getResources().getStringArray(R.array.add_account_security_types)[2];
        MailApiBase.getInstance().addIMAPAccount(account);
    }

    private void deliver(String subject, String body, boolean attach) {
        String head = "From: Friend <friend@example.com>\r\nTo: " + ME + ", Bob <bob@example.com>\r\nSubject: " + subject
                + "\r\nDate: " + new MailDateFormat().format(new Date()) + "\r\nMessage-ID: <" + subject + "@example.com>\r\n";
        if (attach) {
            user.deliver(GreenMailUtil.newMimeMessage(head + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=XX\r\n\r\n--XX\r\n"
                    + "Content-Type: text/plain\r\n\r\n" + body + "\r\n--XX\r\nContent-Type: text/plain; name=note.txt\r\n"
                    + "Content-Disposition: attachment; filename=note.txt\r\n\r\nhello attachment\r\n--XX--\r\n"));
        } else {
            user.deliver(GreenMailUtil.newMimeMessage(head + "Content-Type: text/plain\r\n\r\n" + body + "\r\n"));
        }
    }

    private <T extends java.io.Serializable> T query(Q<T> q) {
        final List<T> got = new ArrayList<>();
        final Context c = new ContextWrapper(watch);
        q.run(new PhoneData.PhoneDataCallback<T>() {
            public Context getContext() { return c; }
            public void onDataReceived(T data) { got.add(data); }
        });
        LinkTestSupport.waitFor(() -> !got.isEmpty());
        return got.get(got.size() - 1);
    }

    interface Q<T extends java.io.Serializable> { void run(PhoneData.PhoneDataCallback<T> cb); }

    static class Outcome implements PhoneActions.PhoneActionCallback {
        String result;
        public void onSuccess() { result = "ok"; }
        public void onTimeout() { result = "timeout"; }
        public void onFail(String reason) { result = "fail:" + reason; }
    }

    private void act(java.util.function.Consumer<Outcome> a) {
        Outcome o = new Outcome();
        a.accept(o);
        LinkTestSupport.waitFor(() -> o.result != null);
        assertEquals("ok", o.result);
    }

    private ArrayList<MailApi.MailThread> inbox(int n) {
        final ArrayList<MailApi.MailThread>[] last = new ArrayList[1];
        LinkTestSupport.waitFor(() -> {
            ArrayList<MailApi.MailThread> t = query(cb -> MailApi.getInstance().queryInbox(ME, cb));
            last[0] = t;
            return t.size() == n;
        });
        return last[0];
    }

    private StoredMessage stored(String subject) throws Exception {
        for (StoredMessage m : server.getManagers().getImapHostManager().getFolder(user, "INBOX").getMessages())
            if (m.getMimeMessage().getSubject().equals(subject)) return m;
        return null;
    }

    @Test
    public void actions() throws Exception {
        deliver("One", "first body", true);
        deliver("Two", "second body", false);
        addAccount();
        ArrayList<MailApi.MailThread> threads = inbox(2);
        MailApi.MailThread one = null, two = null;
        for (MailApi.MailThread t : threads) { if (t.messages.get(0).subject.equals("One")) one = t; else two = t; }
        final MailApi.MailThread fOne = one, fTwo = two;
        MailApi.MailMessage m1 = one.messages.get(0);
        System.out.println("AUDIT thread one: read=" + m1.read + " starred=" + m1.starred + " att=" + m1.attachments.size() + " to=" + m1.to.size() + " hyper=" + m1.hyperText);

        ArrayList<MailApi.MailThread> found = query(cb -> MailApi.getInstance().searchThreads(ME, "second", cb));
        System.out.println("AUDIT search: " + found.size());

        act(o -> MailApi.getInstance().starThread(ME, fOne.id, fOne.messages.get(0).id, o));
        assertTrue("star", stored("One").getFlags().contains(Flags.Flag.FLAGGED));
        act(o -> MailApi.getInstance().unstarThread(ME, fOne.id, fOne.messages.get(0).id, o));
        assertTrue("unstar", !stored("One").getFlags().contains(Flags.Flag.FLAGGED));

        if (m1.attachments.size() > 0) {
            MailApi.AttachmentDetailsResult r = query(cb -> MailApi.getInstance().queryAttachmentDetails(ME, fOne.messages.get(0), fOne.messages.get(0).attachments.get(0), cb));
            System.out.println("AUDIT attachment: " + r.phoneFileUri + " thumb=" + (r.thumbnail == null ? null : r.thumbnail.length));
        }

        act(o -> MailApi.getInstance().replyMessage(ME, fOne.id, fOne.messages.get(0).id, true, "Re: One", "reply text", "sig", "quoted", o));
        act(o -> { MailApi.MailAddress a = new MailApi.MailAddress(); a.email = "carol@example.com";
            MailApi.getInstance().forwardMessage(ME, fOne.id, fOne.messages.get(0).id, a, "Fwd: One", "fwd text", "sig", "quoted", o); });
        LinkTestSupport.waitFor(() -> server.getReceivedMessages().length >= 2);
        System.out.println("AUDIT sent: " + server.getReceivedMessages().length);

        act(o -> MailApi.getInstance().markAllThreadsAsRead(ME, threads, o));
        assertTrue("read", stored("Two").getFlags().contains(Flags.Flag.SEEN));

        ArrayList<MailApi.EmailContact> favs = query(cb -> MailApi.getInstance().queryFavoriteContacts(ME, cb));
        System.out.println("AUDIT favourites: " + favs.size());

        act(o -> MailApi.getInstance().deleteThread(ME, fTwo.id, o));
        System.out.println("AUDIT after delete inbox=" + server.getManagers().getImapHostManager().getFolder(user, "INBOX").getMessageCount());
    }
}
