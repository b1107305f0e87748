/*
 * General settings screen built on SettingsActivityBase. It supplies the title and the general
 * preferences XML, returns no subtitle and no preferences file name, and reacts to no change or
 * click. As in the account settings, a change attempted without the full version opens the shop
 * with "pref_" plus the key and returns true; with the full version it returns false.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;

public class SettingsActivity extends SettingsActivityBase {

    public static void show(Activity parent) {
        Intent intent = new Intent(parent, SettingsActivity.class);
        parent.startActivity(intent);
    }

    @Override
    protected String getSettingsTitle() {
        return getString(R.string.general_settings);
    }

    @Override
    protected String getSettingsSubTitle() {
        return null;
    }

    @Override
    protected String getPreferencesFileName() {
        return null;
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.general_preferences;
    }

    @Override
    protected void onSavePreferences() {

    }

    @Override
    protected void onChangePreference(String prefKey) {

    }

    @Override
    public boolean onInterceptChangePreference(String prefKey) {
        if (isFullVersion()) {
            return false;
        } else {
            showShop("pref_" + prefKey);
            return true;
        }
    }

    @Override
    protected void onClickPreference(String prefKey) {

    }
}
