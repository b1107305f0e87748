/*
 * Checks an account's login by really connecting to its mail servers. The constructor builds one
 * session from the account's properties. checkAuthorization() logs in to the IMAPS store and
 * closes it again. firstTimeLogin() runs that check and then also logs in to the SMTP server.
 * Login or connection errors come out as MessagingException, not as return codes.
 */
package com.jalnetra.wearmail;

import android.content.Context;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

@ClassMetadata(clazz = -871017668233494985L, container = -871017668233494985L, user = true)
public class EmailLoginValidator {

    @FieldMetadata(field = -648232112491882685L)
    private Context context;
    @FieldMetadata(field = -3244223295387317935L)
    private MailApiBase.IMAPAccountData account;
    @FieldMetadata(field = 2641242688470371028L)
    private Session session;

    @MethodMetadata(method = -31234911286904820L)
    public EmailLoginValidator(Context context, MailApiBase.IMAPAccountData account) {
        this.context = context;
        this.account = account;
        // Passes a null Authenticator, so the credentials come only from the explicit connect()
        // calls below.
        session = A4SessionFactory.getInstance(IMAPHelpers.generatePropertiesOfAccount(context, account), null);
    }

    @MethodMetadata(method = 7060613905822879104L)
    public int checkAuthorization() throws MessagingException {
        // connect imap store
        Store store = session.getStore("imaps");
        // Throws MessagingException on a bad login or an unreachable server, so reaching the
        // return means success.
        store.connect(account.imapServer, account.port, account.email, account.password);
        // The store is closed at once because only the login result matters here.
        store.close();

        return IMAPHelpers.IMAP_LOGIN_SUCCESSFUL;
    }

    @MethodMetadata(method = 5505396807305445201L)
    public int firstTimeLogin() throws MessagingException {
        // Only the success code can come back, since failures surface as exceptions.
        int ret = checkAuthorization();
        if (IMAPHelpers.IMAP_LOGIN_SUCCESSFUL == ret) {
            Transport transport = session.getTransport("smtp");
            // Uses the SMTP host and port with the same email and password as IMAP.
            transport.connect(account.smtpServer, account.smtpPort, account.email,
                    account.password);
            transport.close();
        } else {
            return ret;
        }
        return IMAPHelpers.IMAP_LOGIN_SUCCESSFUL;
    }

}
