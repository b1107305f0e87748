/*
 * Offers vibration settings for up to three groups of mail related to one message: its topic, its
 * sender and its account. The account name and the message travel in the start intent, and the
 * account also selects the preferences file. Tapping an entry builds a pattern key through
 * AccountSettings and opens VibratePreferenceActivity with the stored value. The chosen pattern
 * comes back in onActivityResult and is saved under the key that was returned.
 */
package com.jalnetra.wearmail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.annotation.NonNull;

import com.jalnetra.wearlibrary.wear.activities.VibratePreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MailVibrateSettingsActivity extends WearPreferencesActivityBase {

    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private static final int REQUEST_VIBRATE_PATTERN = 34324;

    public static PendingIntent getStartPendingIntent(Context context, String accountName, MailApi.MailMessage message) {
        Intent intent = getStartIntent(context, accountName, message);
        // A random request code makes each call create a separate PendingIntent instead of
        // matching one already made for the same activity, since extras do not count when intents
        // are compared.
        return PendingIntent.getActivity(context, new Random().nextInt(),
                intent, 0);
    }

    public static void show(Context context, String account, MailApi.MailMessage message) {
        Intent intent = getStartIntent(context, account, message);
        context.startActivity(intent);
    }

    @NonNull
    private static Intent getStartIntent(Context context, String accountname, MailApi.MailMessage message) {
        Intent intent = new Intent(context, MailVibrateSettingsActivity.class);
        IntentHelper.putExtra(intent, EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_ACCOUNT, accountname);
        return intent;
    }

    // Preferences handling

    @Override
    protected String getPreferencesFile() {
        // Each account has its own preferences file, so the start intent must carry the account
        // name.
        return AccountSettings.getPreferencesFileName(getAccount());
    }

    private String getAccount() {
        return getIntent().getStringExtra(EXTRA_ACCOUNT);
    }

    private MailApi.MailMessage getMailMessage() {
        return (MailApi.MailMessage) IntentHelper.getObject(getIntent(), EXTRA_MESSAGE);
    }

    private String getTopic(MailApi.MailMessage message) {
        return MailToString.getTopic(message);
    }

    // Preferences initialization

    @Override
    protected List<Preference> getPreferences() {
        String account = getAccount();
        MailApi.MailMessage message = getMailMessage();
        // A null topic drops the topic entry, which leaves two entries.
        String topic = getTopic(message);

        List<Preference> prefs = new ArrayList<>();

        // Topic
        if (topic != null) {
            Preference pref = new Preference(this);
            pref.setKey("topic_mails");
            pref.setTitle(getString(R.string.vibrate_mail_topic, topic));
            pref.setIcon(R.drawable.pref_record_vibrate);
            prefs.add(pref);
        }

        // From
        Preference pref = new Preference(this);
        pref.setKey("sender_mails");
        // Reads the sender name from message.from, so the message must carry a sender.
        pref.setTitle(getString(R.string.vibrate_mail_from, message.from.name));
        pref.setIcon(R.drawable.pref_record_vibrate);
        prefs.add(pref);

        // Account
        pref = new Preference(this);
        pref.setKey("account_mails");
        pref.setTitle(getString(R.string.vibrate_mail_to, account));
        pref.setIcon(R.drawable.pref_record_vibrate);
        prefs.add(pref);

        return prefs;
    }

    @Override
    protected void onPreferenceClick(Preference pref) {
        String account = getAccount();
        MailApi.MailMessage message = getMailMessage();
        String topic = getTopic(message);

        // Only the three keys built in getPreferences reach here, and any key that is not topic or
        // sender falls through to the account key.
        String key;
        if ("topic_mails".equals(pref.getKey())) {
            key = AccountSettings.vibrateTopicCardPatternKey(this, account, topic);
        } else if ("sender_mails".equals(pref.getKey())) {
            key = AccountSettings.vibrateSenderCardPatternKey(this, account, message.from);
        } else {
            key = AccountSettings.vibrateAccountCardPatternKey(this, account);
        }

        // Passes the key and its current value, or "default" when nothing is stored; the request
        // code links the answer to onActivityResult.
        VibratePreferenceActivity.show(this, REQUEST_VIBRATE_PATTERN, key, getPrefs().getString(key, "default"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_VIBRATE_PATTERN) {
            if (resultCode == RESULT_OK) {
                // The pattern is saved under the key echoed back in the result, so it lands in the
                // slot the user picked.
                String key = data.getStringExtra("EXTRA_KEY");
                String value = data.getStringExtra("EXTRA_PATTERN");
                setStringPreference(key, value);
            }
        }
    }
}
