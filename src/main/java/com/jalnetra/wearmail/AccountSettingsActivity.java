/*
 * Shows and handles the settings screen for one mail account. show puts the account name in the
 * launch intent and getAccount reads it back, so the title and the preferences file are chosen per
 * account. The base class calls the overridden hooks. Changes to card style, sound and category
 * preferences trigger demo cards, a sound update or an inbox reload. Clicks on two action
 * preferences open confirmation dialogs, and onInterceptChangePreference sends users without the
 * full version to the shop.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;
import com.jalnetra.wearlibrary.phone.util.InPlaceDialogFragment;

public class AccountSettingsActivity extends SettingsActivityBase {

    /**
     * Starts this screen for the given account name; getAccount reads the same "EXTRA_ACCOUNT"
     * key.
     */
    public static void show(Activity parent, String account) {
        Intent intent = new Intent(parent, AccountSettingsActivity.class);
        intent.putExtra("EXTRA_ACCOUNT", account);
        parent.startActivity(intent);
    }

    /**
     * Returns null when the activity was started without the extra, for example not through show.
     */
    private String getAccount() {
        return getIntent().getStringExtra("EXTRA_ACCOUNT");
    }

    @Override
    protected String getSettingsTitle() {
        return getAccount();
    }

    @Override
    protected String getSettingsSubTitle() {
        return getString(R.string.google_mail);
    }

    @Override
    protected String getPreferencesFileName() {
        // Each account gets its own preferences file, named by AccountSettings from the account
        // string.
        return AccountSettings.getPreferencesFileName(getAccount());
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.account_preferences;
    }

    @Override
    protected void onSavePreferences() {
    }

    @Override
    protected void onChangePreference(String prefKey) {
        // Either card style change previews the result by showing three demo cards for this
        // account.
        if (prefKey.equals("account_card_style_content") || prefKey.equals("account_card_style_stack")) {
            MailApiBase.getInstance().showDemoCards(getAccount(), 3);
        } else if ("account_card_sound_resource".equals(prefKey)
                || "account_card_sound_volume".equals(prefKey)) {
            // Both sound keys are read together, so a change to either one passes the current
            // pair; a missing value falls back to "default".
            onSoundSettingChanged(getPreferences().getString("account_card_sound_resource", "default"),
                    getPreferences().getString("account_card_sound_volume", "default"));
        } else if ("account_settings_select_categories".equals(prefKey)) {
            // A new category selection changes what the inbox holds, so the inbox is reloaded.
            MailApiBase.getInstance().reloadInbox(getAccount());
        }
    }

    @Override
    public boolean onInterceptChangePreference(String prefKey) {
        // With the full version it returns false and leaves the change alone; otherwise it opens
        // the shop with "pref_" plus the key (e.g. "pref_account_card_sound_volume") and returns
        // true.
        if (isFullVersion()) {
            return false;
        } else {
            showShop("pref_" + prefKey);
            return true;
        }
    }

    @Override
    protected void onClickPreference(String prefKey) {
        if (prefKey.equals("remove_account")) {
            // The confirmation dialog is shown through InPlaceDialogFragment under the tag
            // "remove".
            new InPlaceDialogFragment.Content() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return new AlertDialog.Builder(AccountSettingsActivity.this)
                            .setTitle(R.string.account_settings_remove)
                            .setMessage(R.string.account_settings_remove_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // After removal the screen has no account left to edit, so it
                                    // finishes.
                                    MailApiBase.getInstance().removeAccount(getAccount());
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                }
            }.show(getFragmentManager(), "remove");
        } else if ("account_card_vibrate_clear".equals(prefKey)) {
            new InPlaceDialogFragment.Content() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    return new AlertDialog.Builder(AccountSettingsActivity.this)
                            .setTitle(R.string.account_settings_cards_vibrate_clear)
                            .setMessage(R.string.account_settings_cards_vibrate_clear_confirm)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The three prefixes end in an underscore, so plain keys such
                                    // as "account_card_sound_resource", which onChangePreference
                                    // handles, do not start with them.
                                    setPreferencesStarting("account_card_vibrate_pattern_", "default");
                                    setPreferencesStarting("account_card_sound_resource_", "default");
                                    setPreferencesStarting("account_card_sound_volume_", "default");
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                }
            }.show(getFragmentManager(), "clear");
        }
    }

}
