/*
 * A settings screen that shows one checkbox per mail category and sends the whole checked set for
 * an account to ApplicationSettings, through Connection, whenever a box changes. show passes the
 * account and the currently selected categories as intent extras and starts the activity for a
 * result. getPreferences reads those extras and builds the checkbox list once; onPreferenceChanged
 * reads that list back, so it must run afterwards.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity to select the mail categories of an account in settings
 */
public class MailSelectCategoryActivity extends WearPreferencesActivityBase {
    /**
     * Extra keys shared by show, which writes them, and getPreferences, which reads them back
     * through IntentHelper.
     */
    private static final String EXTRA_SELECTED_CATEGORIES = "EXTRA_SELECTED_CATEGORIES";
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";

    /**
     * Built once and reused on later getPreferences calls, so checkbox states survive list
     * refreshes.
     */
    private List<Preference> categoryPreferences;
    private String currentAccount;

    public static void show(Activity activity, int requestCode, String account, ArrayList<String> categories) {
        Intent intent = new Intent(activity, MailSelectCategoryActivity.class);
        IntentHelper.putExtra(intent, EXTRA_SELECTED_CATEGORIES, categories);
        IntentHelper.putExtra(intent, EXTRA_ACCOUNT, account);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected List<Preference> getPreferences() {
        // Titles and stored values are paired by index, so the values array must be at least as
        // long as the titles array.
        String[] categories = getResources().getStringArray(R.array.preference_categories);
        String[] categoriesValues = getResources().getStringArray(R.array.preference_categories_values);

        ArrayList<String> selectedCategories = (ArrayList<String>)IntentHelper.getObject(getIntent(), EXTRA_SELECTED_CATEGORIES);
        // Read on every call, so the account is set before any change is reported.
        currentAccount = (String)IntentHelper.getObject(getIntent(), EXTRA_ACCOUNT);

        if (categoryPreferences == null) {
            categoryPreferences = new ArrayList<>();

            for (int i = 0; i < categories.length; i++) {
                CheckBoxPreference categoryPreference = new CheckBoxPreference(this);
                // The category value is the key, and onPreferenceChanged collects these keys as
                // the selection.
                categoryPreference.setKey(categoriesValues[i]);
                // A box starts checked when its value is in the passed list.
                categoryPreference.setChecked(selectedCategories.contains(categoriesValues[i]));
                categoryPreference.setTitle(categories[i]);
                categoryPreference.setIcon(R.drawable.action_select_folder);

                categoryPreferences.add(categoryPreference);
            }
        }

        return categoryPreferences;
    }

    @Override
    protected void onPreferenceChanged(String preference, Object value) {
        // Ignores which box changed and sends the complete set of checked values; unchecking the
        // last box sends an empty set.
        Set<String> selectedPreferences = new HashSet<>();

        for (Preference p : categoryPreferences) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference)p;
            if (checkBoxPreference.isChecked()) {
                selectedPreferences.add(checkBoxPreference.getKey());
            }
        }
        // Stored under the account's own preferences file and the category key, so each account
        // keeps its own selection.
        Connection.get(this, ApplicationSettings.class).onPreferenceChanged(
                AccountSettings.getPreferencesFileName(currentAccount),
                AccountSettings.selectCategoryKey(),
                selectedPreferences);

        this.refreshList();
    }
}
