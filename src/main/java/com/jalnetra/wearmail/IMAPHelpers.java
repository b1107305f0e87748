/*
 * Shared helpers for IMAP accounts. Status codes are returned by the login check. Account data
 * goes to and from a JSON string with seven keys, and an account becomes the JavaMail Properties
 * used by the session factory. generatePropertiesOfAccount maps the account's security type,
 * compared against a string-array resource, to SSL, STARTTLS and certificate-trust settings, and
 * it fills default ports when no port is set.
 */
package com.jalnetra.wearmail;

import android.content.Context;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

@ClassMetadata(clazz = -6267015336962065376L, container = -6267015336962065376L, user = true)
public class IMAPHelpers {

    /**
     * Arbitrary status codes; callers compare results against these constants.
     */
    @FieldMetadata(field = -324608815494009621L)
    public static final int IMAP_AUTHORIZATION_FAILURE = 34201;
    @FieldMetadata(field = 3988631600261069267L)
    public static final int IMAP_LOGIN_SUCCESSFUL = 10101;
    @FieldMetadata(field = -980418668974754592L)
    public static final int IMAP_STORE_CONNECT_FAILURE = 12512;
    @FieldMetadata(field = -45625010799386000L)
    public static final int IMAP_TRANSPORT_CONNECT_FAILURE = 30425;

    @MethodMetadata(method = -1662034391797812480L)
    public IMAPHelpers() {

    }

    @MethodMetadata(method = 46677832323728125L)
    public static String getJsonString(MailApiBase.IMAPAccountData data) {
        // Writes the same keys that getIMAPAccountData reads, so the two round-trip.
        JSONObject object = new JSONObject();

        try {
            object.put("email", data.email);
            object.put("password", data.password);
            object.put("imapServer", data.imapServer);
            object.put("smtpServer", data.smtpServer);
            object.put("port", data.port);
            object.put("smtpPort", data.smtpPort);
            object.put("securityType", data.securityType);
        } catch (JSONException e) {
            // On failure the error is only printed, and a possibly partial JSON object is still
            // returned.
            e.printStackTrace();
        }

        return object.toString();
    }

    @MethodMetadata(method = -2086858714635575088L)
    public static MailApiBase.IMAPAccountData getIMAPAccountData(String json) {
        MailApiBase.IMAPAccountData data = new MailApiBase.IMAPAccountData();
        try {
            // A malformed string also throws JSONException here.
            JSONObject object = new JSONObject(json);
            data.email = object.getString("email");
            data.password = object.getString("password");
            data.imapServer = object.getString("imapServer");
            data.smtpServer = object.getString("smtpServer");
            // getInt also accepts numeric strings such as "993".
            data.port = object.getInt("port");
            data.smtpPort = object.getInt("smtpPort");
            data.securityType = object.getString("securityType");
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing key or bad value returns null, never a half-filled account.
            return null;
        }
        return data;
    }

    @MethodMetadata(method = 495440283090231369L)
    public static Properties generatePropertiesOfAccount(Context context, MailApiBase.IMAPAccountData account) {
        // With no account this returns null rather than empty Properties.
        if (account == null)
            return null;
        // set mail properties
        Properties properties = new Properties();
        properties.setProperty("mail.store.protocol", "imap");
        properties.setProperty("mail.transport.protocol", "smtp");

        // set server
        properties.setProperty("mail.host", account.smtpServer);
        // set security types
        String[] types = context.getResources()
                .getStringArray(com.jalnetra.mailproviderapi.R.array.add_account_security_types);
        if (account.securityType != null) {
            // Types at index 1 or 2 turn on implicit SSL for SMTP.
            if (account.securityType.equals(types[1]) || account.securityType.equals(types[2])) {
                properties.setProperty("mail.smtp.ssl.enable", "true");
                properties.setProperty("mail.smtp.tls.enable", "true");
            } else if (account.securityType.equals(types[3]) || account.securityType.equals(types[4])) {
                // Types at index 3 or 4 use STARTTLS instead. For example, a type equal to
                // types[4] gets STARTTLS and also trust of all certificates below.
                properties.setProperty("mail.smtp.starttls.enable", "true");
            }
        }
        // these security types trust any SMTP server certificate
        if (account.securityType != null
                && (account.securityType.equals(types[2]) || account.securityType.equals(types[4]))) {
            properties.setProperty("mail.smtp.ssl.trust", "*");
            // and any IMAP server certificate (the store is always "imaps")
            properties.setProperty("mail.imaps.ssl.trust", "*");
        }
        //for StartTLS security type
        if (!properties.contains("mail.smtp.starttls.enable"))
            properties.setProperty("mail.smtp.starttls.enable", "true");

        // Makes SMTP send the username and password given to Transport.connect().
        properties.setProperty("mail.smtp.auth", "true");
        properties.setProperty("mail.imap.host", account.imapServer);
        // IMAP fetches message data in chunks of 1048576 bytes (1 MiB).
        properties.setProperty("mail.imap.fetchsize", "1048576");
        // Malformed base64 in message parts is decoded leniently instead of raising an error.
        properties.setProperty("mail.mime.base64.ignoreerrors", "true");
        // The SMTP socket read timeout, in milliseconds (60 seconds).
        properties.setProperty("mail.smtp.timeout", "60000");
        // Partial fetch is off for both protocols, so a part's content is fetched in one request
        // instead of in fetchsize-sized pieces.
        properties.setProperty("mail.imap.partialfetch", "false");
        properties.setProperty("mail.imaps.partialfetch", "false");
        // Port 0 means unset. Only the IMAP port is tested, so port 993 with smtpPort 587 sets
        // both ports, but port 0 with smtpPort 587 still gives SMTP port 25.
        if (account.port != 0) {
            properties.setProperty("mail.imap.port", String.valueOf(account.port));
            properties.setProperty("mail.smtp.port", String.valueOf(account.smtpPort));
        } else {
            // 993 and 25 are the standard IMAPS and SMTP ports.
            properties.setProperty("mail.imap.port", "993");
            properties.setProperty("mail.smtp.port", "25");
        }
        return properties;
    }

}
