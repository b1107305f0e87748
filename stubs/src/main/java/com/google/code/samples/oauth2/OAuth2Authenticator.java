// Stand-in for Google's OAuth2Authenticator sample (com.google.code.samples.oauth2): an IMAP connect
// through javax.mail that asks for SASL XOAUTH2. A server that offers no XOAUTH2 (GreenMail 2.1.3, which
// the Gmail stand-in runs) gets javax.mail's fallback instead: the IMAP LOGIN command with the token as
// password. Port 993 is IMAP over SSL, any other port plain IMAP.
package com.google.code.samples.oauth2;

import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

public class OAuth2Authenticator {
    public static IMAPStore connectToImap(String host, int port, String userEmail, String oauthToken, boolean debug)
            throws MessagingException {
        String protocol = port == 993 ? "imaps" : "imap";
        Properties props = new Properties();
        props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        props.put("mail." + protocol + ".auth.login.disable", "true");
        props.put("mail." + protocol + ".auth.plain.disable", "true");
        Session session = Session.getInstance(props);
        session.setDebug(debug);
        IMAPStore store = (IMAPStore) session.getStore(protocol);
        store.connect(host, port, userEmail, oauthToken);
        return store;
    }
}
