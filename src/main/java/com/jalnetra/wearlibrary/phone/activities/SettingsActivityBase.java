/*
 * Shows a preference screen under a toolbar, and subclasses configure it through abstract hooks:
 * the XML resource, the preferences file, the titles, and callbacks for clicks, changes and
 * saving. onCreate points the PreferenceManager at the chosen file, writes the XML defaults and
 * inflates the screen. It then registers this activity as a change listener and wires listeners
 * and summaries into every row. While the activity is resumed, each stored change refreshes all
 * summaries and marks the screen as changed. About 200 ms later the change is forwarded to
 * ApplicationSettings over Connection and to onChangePreference. onResume and onStop switch the
 * manager between the subclass file and the default package file.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.phone.features.LicenseState;
import com.jalnetra.wearlibrary.phone.marketing.InAppShop;
import com.jalnetra.wearlibrary.phone.util.VibrationPreference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for settings activity. Use this class to derive your implementation.
 */
public abstract class SettingsActivityBase extends AppCompatPreferenceActivity
    implements
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set by any change seen while resumed, and reset only in onCreate; onStop calls
     * onSavePreferences only when it is true.
     */
    private boolean changed;
    /**
     * True between onResume and onPause. Change events outside that window are ignored, so writes
     * made while paused neither refresh summaries nor get forwarded.
     */
    private boolean isRunning;
    /**
     * False until onCreate has inflated the XML; the sound and vibration forwarders at the end
     * drop any call made before then.
     */
    private boolean isInitialized;


    @Override
    protected void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);


        // The layout must contain a Toolbar with id settingsToolbar; it becomes the action bar so
        // that the up arrow below can be shown.
        Toolbar toolbar = (Toolbar) findViewById(R.id.settingsToolbar);
        toolbar.setTitle(getSettingsTitle());
        if (getSettingsSubTitle() != null)
            toolbar.setSubtitle(getSettingsSubTitle());
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        changed = false;
        isInitialized = false;

        // Must run before setDefaultValues and addPreferencesFromResource so that both read and
        // write the subclass file rather than the default one.
        setPreferencesFile();

        // With readAgain false the XML defaults are applied only once per file, and they never
        // replace values already stored.
        PreferenceManager.setDefaultValues(this, getPreferenceManager().getSharedPreferencesName(), MODE_PRIVATE, getPreferencesXml(), false);

        addPreferencesFromResource(getPreferencesXml());

        isInitialized = true;

        // Registered only after the defaults are written and the screen is inflated, so those
        // initial writes cause no forwarding.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Both walks recurse into nested groups, so rows inside categories and sub-screens are
        // covered too.
        setOnClickListeners(getPreferenceScreen());
        fillSummaries(getPreferenceScreen());
    }


    /**
     * Get the preferences object relevant to a derived class.
     *
     * @return The preferences object.
     */
    protected SharedPreferences getPreferences()
    {
        // Returns whatever file the manager points at now: the subclass file while resumed, and
        // the default package file after onStop.
        return getPreferenceManager().getSharedPreferences();
    }


    /**
     * Set all existing preferences whose key starts with keyPrefix to the given value.
     *
     * @param keyPrefix
     *  The prefix to match.
     * @param value
     *  String value to store.
     */
    protected void setPreferencesStarting(
        String keyPrefix,
        String value)
    {
        final SharedPreferences preferences = getPreferences();

        // Keys are gathered first and written afterwards, so the map from getAll is only read and
        // never edited during iteration. Only keys already present are touched, and a prefix that
        // matches nothing writes nothing.
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String,?> entry : preferences.getAll().entrySet())
        {
            if (entry.getKey().startsWith(keyPrefix))
                keys.add(entry.getKey());
        }

        SharedPreferences.Editor edit = preferences.edit();
        for (String key : keys)
            edit.putString(key, value);

        // commit writes synchronously. Each key whose value changes then reaches
        // onSharedPreferenceChanged and, while the activity is resumed, is forwarded like a user
        // edit.
        edit.commit();
    }


    @Override
    public boolean onOptionsItemSelected(
        MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow enabled in onCreate arrives as android.R.id.home and just closes the
            // screen; onStop still runs its save check afterwards.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setOnClickListeners(
        PreferenceGroup group)
    {
        int count = group.getPreferenceCount();
        for (int l = 0; l < count; ++l)
        {
            final Preference pref = group.getPreference(l);
            // Compares the exact class rather than using instanceof, so only plain Preference
            // rows, and never their subclasses, report clicks to onClickPreference. Returning true
            // marks the click as handled.
            if (pref.getClass() == Preference.class)
            {
                pref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener()
                    {
                        public boolean onPreferenceClick(
                            Preference preference)
                        {
                            onClickPreference(pref.getKey());
                            return true;
                        }
                    }
                );
            }
            // every stored change passes the gate first (VibrationPreference asks it when its dialog closes)
            else if (!(pref instanceof PreferenceGroup) && !(pref instanceof VibrationPreference))
            {
                // The listener inverts onInterceptChangePreference: a true result returns false,
                // and the framework then does not store the new value. Groups get neither
                // listener.
                pref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener()
                    {
                        public boolean onPreferenceChange(
                            Preference preference, Object newValue)
                        {
                            return !onInterceptChangePreference(pref.getKey());
                        }
                    }
                );
            }

            // Recurses into every nested group, including sub-screens, after the group row itself
            // was skipped above.
            if (pref instanceof PreferenceGroup)
                setOnClickListeners((PreferenceGroup) pref);
        }
    }


    /**
     * Sets each row's summary from its stored value. Text rows show their first lines, list rows
     * their selected label and multi-select rows a comma list of labels, each with a not-set,
     * user-pattern or user-defined fallback. Groups are recursed.
     */
    private void fillSummaries(
        PreferenceGroup group)
    {
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        int count = group.getPreferenceCount();
        for (int l = 0; l < count; ++l)
        {
            Preference pref = group.getPreference(l);
            if (pref instanceof EditTextPreference)
            {
                String value = prefs.getString(pref.getKey(), "");
                // An empty stored string and a missing key, which defaults to empty, both show the
                // not-set text.
                if (value.length() != 0)
                {
                    // Blank lines are skipped and n counts the kept ones. When the third non-blank
                    // line is reached, an ellipsis on its own line replaces it and the loop stops.
                    // Example: "a\n\n b\nc\nd" gives "a\nb\n…", while exactly two non-blank lines
                    // show both with no ellipsis.
                    final int MAX_LINES = 3;
                    String lines[] = value.split("\n");
                    StringBuilder summary = new StringBuilder();
                    for (int n = 1, k = 0; k < lines.length; ++k)
                    {
                        if (lines[k].trim().length() > 0)
                        {
                            if (summary.length() > 0)
                                summary.append("\n");

                            if (n++ >= MAX_LINES)
                            {
                                summary.append("\u2026");
                                break;
                            }

                            summary.append(lines[k].trim());
                        }
                    }

                    pref.setSummary(summary.toString());
                }
                else
                    pref.setSummary(getString(R.string.not_set));
            }
            else if (pref instanceof VibrationPreference)
            {
                // This branch must stay ahead of the ListPreference branch: the cast shows that
                // VibrationPreference is a ListPreference, and only being checked first gives it
                // its own fallback. getEntry is null when the stored value matches no entry, and
                // the row then shows the user-pattern text.
                ListPreference lp = (ListPreference) pref;

                final CharSequence entry = lp.getEntry();
                if (entry != null)
                    pref.setSummary(entry);
                else
                    pref.setSummary(R.string.user_pattern);
            }
            else if (pref instanceof ListPreference)
            {
                ListPreference lp = (ListPreference) pref;

                // Likewise, a stored value outside the entries list is shown as user-defined
                // instead of as a label.
                final CharSequence entry = lp.getEntry();
                if (entry != null)
                    pref.setSummary(entry);
                else
                    pref.setSummary(R.string.user_defined);
            }
            else if (pref instanceof MultiSelectListPreference)
            {
                MultiSelectListPreference lp = (MultiSelectListPreference) pref;

                // Labels follow the Set's iteration order, which need not match the XML order. The
                // index check skips values that findIndexOfValue cannot map (it returns -1) or
                // that lie beyond the entries array.
                Set<String> values = lp.getValues();
                String summary = "";
                if (values != null)
                {
                    CharSequence entries[] = lp.getEntries();
                    for (String value : values)
                    {
                        if (summary.length() > 0)
                            summary += ", ";

                        int index = lp.findIndexOfValue(value);
                        if ((index >= 0) && (index < entries.length))
                            summary += entries[index];
                    }
                }

                // Covers a null or empty selection.
                if (summary.length() == 0)
                    summary = getString(R.string.not_set);

                pref.setSummary(summary);
            }
            else if (pref instanceof PreferenceGroup)
            {
                fillSummaries((PreferenceGroup) pref);
            }
        }
    }


    private void setPreferencesFile()
    {
        // With a null name the manager keeps the default file, which is also what onStop restores.
        if (getPreferencesFileName() != null)
        {
            PreferenceManager pm = getPreferenceManager();
            pm.setSharedPreferencesName(getPreferencesFileName());
            pm.setSharedPreferencesMode(MODE_PRIVATE);
        }
    }


    public void onSharedPreferenceChanged(
        final SharedPreferences preferences,
        final String key)
    {
        // isDestroyed keeps callbacks from touching a finished activity, and isRunning limits
        // handling to changes made while resumed.
        if (!isDestroyed() && isRunning)
        {
            fillSummaries(getPreferenceScreen());

            // Send the change event after a short delay
            new Handler().postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs 200 ms later on the thread that received the change. The remote
                        // side gets the file name (null for the default file) and the key, and
                        // then the subclass hook runs. Each change in a quick series posts its own
                        // delayed run.
                        Connection.get(
                            SettingsActivityBase.this,
                            ApplicationSettings.class).onChangePreferences(
                                getPreferencesFileName(),
                                key);

                        onChangePreference(key);
                    }
                },
                200);

            // Set at once rather than in the delayed run, so a stop within those 200 ms still
            // triggers onSavePreferences.
            changed = true;
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        isRunning = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        isRunning = true;
        // Re-applies the subclass file name, because onStop switched the manager back to the
        // default package file.
        setPreferencesFile();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        if (getPreferencesFileName() != null)
        {
            PreferenceManager pm = getPreferenceManager();
            // Restores the name PreferenceManager uses for the default file, the package name plus
            // _preferences, so after a stop the manager no longer points at the subclass file.
            pm.setSharedPreferencesName(getPackageName() + "_preferences");
        }

        // Runs after super.onStop, on each stop in which changed is set.
        if (changed)
            onSavePreferences();
    }


    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The shop singleton may be absent; when present it receives every result, whatever the
        // request code.
        if (InAppShop.getInstance() != null)
            InAppShop.getInstance().onShopActivityResult(requestCode, resultCode, data);

    }


    protected void showShop(String entryPoint)
    {
        // Does nothing when no shop instance exists.
        if (InAppShop.getInstance() != null)
            InAppShop.getInstance().showShop(this, entryPoint);
    }


    protected boolean isFullVersion()
    {
        return LicenseState.isFullVersion(this);
    }


    /**
     * Callback that engages whenever we leave the settings activity and know that the
     * settings have changed.
     */
    protected abstract void onSavePreferences();


    /**
     * Return the preferences XML res file.
     *
     * @return
     *  Resource ID of the preferences XML file.
     */
    protected abstract int getPreferencesXml();


    /**
     * Get a title for this activity for display in the Action Bar.
     *
     * @return
     *  The settings title.
     */
    protected abstract String getSettingsTitle();

    /**
     * Get an optional sub-title for this activity for display in the Action Bar.
     *
     * @return
     *  The settings sub-title, or null for none.
     */
    protected abstract String getSettingsSubTitle();

    /**
     * Get the name of a non-default preference file. Return null to use the default.
     *
     * @return
     *  The settings file name, or null.
     */
    protected abstract String getPreferencesFileName();

    /**
     * Callback for when the user clicks on a preference row.
     *
     * @param key
     *  Preference key.
     */
    protected abstract void onClickPreference(
        String key);

    /**
     * Callback for when the user changes a preference setting.
     *
     * @param key
     *  Preference key.
     */
    protected abstract void onChangePreference(
        String key);

    /**
     * Callback for a preference setting change.
     *
     * @param key
     *  Preference key.
     */
    public abstract boolean onInterceptChangePreference(
        String key);


    public void onSoundSettingChanged(String soundResource, String volume)
    {
        // Calls are dropped until onCreate has inflated the screen; after that they go straight to
        // ApplicationSettings, with no delay and no change flag, so they never trigger
        // onSavePreferences.
        if(isInitialized)
        {
            Connection.get(this, ApplicationSettings.class).onSoundSettingChanged(soundResource, volume);
        }
    }


    public void onVibrationSettingChanged(String pattern)
    {
        // Same gate and the same direct forwarding as for sound settings.
        if(isInitialized)
        {
            Connection.get(this, ApplicationSettings.class).onVibrationSettingChanged(pattern);
        }
    }
}
