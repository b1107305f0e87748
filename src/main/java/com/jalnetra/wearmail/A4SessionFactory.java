/*
 * Builds JavaMail sessions whose "imap" and "imaps" stores are this package's own store classes.
 * getInstance() creates the session and then installs both providers before handing it back. Any
 * store later taken from that session, such as in the login check, is therefore an A4IMAPStore or
 * an A4IMAPSSLStore.
 */
package com.jalnetra.wearmail;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.NoSuchProviderException;
import javax.mail.Provider;
import javax.mail.Session;

@ClassMetadata(clazz = 729738259092401445L, container = 729738259092401445L, user = true)
public class A4SessionFactory {

    @MethodMetadata(method = -2788508217790521375L)
    private A4SessionFactory() {
    }

    @MethodMetadata(method = -1384155726203508512L)
    public static Session getInstance(Properties properties, Authenticator authenticator) {
        Session session = Session.getInstance(properties, authenticator);
        // Must run before any getStore() call on the session, or the default store classes would
        // be returned.
        setJalnetraProviders(session);
        return session;
    }

    @MethodMetadata(method = 8726631876380752100L)
    private static void setJalnetraProviders(Session session) {
        Provider imapProvider = new Provider(Provider.Type.STORE, "imap", A4IMAPStore.class.getName(),
                "Oracle", "1.5.3");
        Provider imapsProvider = new Provider(Provider.Type.STORE, "imaps",
                A4IMAPSSLStore.class.getName(), "Oracle", "1.5.3");
        session.addProvider(imapProvider);
        session.addProvider(imapsProvider);

        try {
            // addProvider only registers a provider; setProvider makes it the one chosen for its
            // protocol, so getStore("imaps") builds an A4IMAPSSLStore.
            session.setProvider(imapProvider);
            session.setProvider(imapsProvider);
        } catch (NoSuchProviderException e) {
        }
    }
}
