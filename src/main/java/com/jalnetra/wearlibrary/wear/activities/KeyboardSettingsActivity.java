/*
 * Builds its preference list in getPreferences and reacts through the base class's change and
 * click hooks. A checkbox change is written at once. A tap on the language row opens
 * KeyboardSpeechChoicesActivity with the display names of Keyboard.KEYBOARDS. The chosen name
 * comes back in onActivityResult, is matched against the same names rebuilt in the same order, and
 * is stored as the keyboard id at that index.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard's settings, kept in the default preferences where Keyboard reads them: keyboard
 * language (chosen from Keyboard.KEYBOARDS), predictions (only offered where the keyboard has
 * them), small keys and touch feedback. Returns RESULT_OK.
 */
public class KeyboardSettingsActivity extends WearPreferencesActivityBase {

    private static final String EXTRA_HAS_PREDICTIONS = "EXTRA_HAS_PREDICTIONS";
    /**
     * Request code for the language list, the only request this activity makes.
     */
    private static final int REQUEST_LANGUAGE = 1;

    public static void show(Activity parent, int requestCode, boolean hasPredictions) {
        Intent intent = new Intent(parent, KeyboardSettingsActivity.class);
        intent.putExtra(EXTRA_HAS_PREDICTIONS, hasPredictions);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up front, so leaving by any route, including back, reports RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    protected List<Preference> getPreferences() {
        List<Preference> prefs = new ArrayList<>();

        Preference language = new Preference(this);
        language.setKey("keyboard_language");
        // Shows the stored language's name, or the system keyboard's name while no language has
        // been saved.
        language.setTitle(getString(R.string.keyboard_settings_language) + ": "
                + Keyboard.getKeyboardName(this, getPrefs().getString("keyboard_language", Keyboard.getSystemKeyboard())));
        language.setIcon(R.drawable.key_board);
        prefs.add(language);

        // The predictions row is added only when show passed hasPredictions true; a missing extra
        // counts as false.
        if (getIntent().getBooleanExtra(EXTRA_HAS_PREDICTIONS, false))
            prefs.add(createCheckBox("keyboard_predictions", R.string.keyboard_settings_predictions, R.drawable.key_choices));
        prefs.add(createCheckBox("keyboard_small_keys", R.string.keyboard_settings_small_keys, R.drawable.key_space));
        prefs.add(createCheckBox("keyboard_touch_feedback", R.string.keyboard_settings_touch_feedback, R.drawable.key_enter));
        return prefs;
    }

    /**
     * Small keys are off by default, the others on, as Keyboard reads them.
     */
    private CheckBoxPreference createCheckBox(String key, int title, int icon) {
        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setKey(key);
        pref.setTitle(title);
        pref.setIcon(icon);
        // The stored value wins; the default applies only while the key is absent.
        pref.setChecked(getPrefs().getBoolean(key, !"keyboard_small_keys".equals(key)));
        return pref;
    }

    /**
     * The keyboard's settings stay on the watch.
     */
    @Override
    protected void onPreferenceChanged(String key, Object value) {
        // Only Boolean values are written here; the language row is saved through
        // setStringPreference in onActivityResult instead.
        if (value instanceof Boolean)
            getPrefs().edit().putBoolean(key, (Boolean) value).apply();
    }

    @Override
    protected void onPreferenceClick(Preference preference) {
        if ("keyboard_language".equals(preference.getKey())) {
            List<String> names = new ArrayList<>();
            // Names follow the order of KEYBOARDS, so a position in the list maps back to a
            // keyboard id.
            for (String keyboard : Keyboard.KEYBOARDS)
                names.add(Keyboard.getKeyboardName(this, keyboard));
            KeyboardSpeechChoicesActivity.show(this, REQUEST_LANGUAGE, names);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LANGUAGE && resultCode == RESULT_OK) {
            List<String> names = new ArrayList<>();
            for (String keyboard : Keyboard.KEYBOARDS)
                names.add(Keyboard.getKeyboardName(this, keyboard));
            // The result is a display name, not an id: indexOf finds its position, so the third
            // name maps to KEYBOARDS[2]. It returns -1 when no name matches, and then nothing is
            // saved.
            int index = names.indexOf(data.getStringExtra(KeyboardSpeechChoicesActivity.EXTRA_RESULT));
            if (index >= 0)
                setStringPreference("keyboard_language", Keyboard.KEYBOARDS[index]);
        }
    }
}
