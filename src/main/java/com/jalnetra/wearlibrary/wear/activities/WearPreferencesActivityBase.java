/*
 * Builds a settings list from whatever getPreferences returns, drawing each row with
 * PreferenceView. The list is rebuilt by calling getPreferences again after each change, so a
 * subclass should return preferences that reflect current values. getPreferencesFile picks the
 * storage, getPrefs opens it, and setStringPreference writes a string there, reports it through
 * onPreferenceChanged and redraws. Check boxes are toggled in place; all other rows go to
 * onPreferenceClick.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.List;

/**
 * Watch settings screen: a list of the preferences getPreferences returns. A tap toggles a
 * CheckBoxPreference and reports the change through onPreferenceChanged; other preferences go to
 * onPreferenceClick. By default a change is stored in the preferences file and sent to the phone,
 * which keeps the settings of both sides in step.
 */
public abstract class WearPreferencesActivityBase extends WearActivityBase {

    /**
     * Set only in onCreate; refreshList and setStringPreference use it, so they need onCreate to
     * have run first.
     */
    private ListActivityLayout layout;

    protected abstract List<Preference> getPreferences();

    /**
     * null means the default preferences.
     */
    protected String getPreferencesFile() {
        return null;
    }

    protected void onPreferenceClick(Preference preference) {
    }

    protected void onPreferenceChanged(String key, Object value) {
        // Connection.get can give null, checked below, in which case the change is not sent
        // anywhere.
        ApplicationSettings settings = Connection.get(this, ApplicationSettings.class);
        // The default file goes out as "", the same name ApplicationSettings uses for the default
        // preferences, so both sides open PreferenceManager's default file.
        if (settings != null)
            settings.onPreferenceChanged(getPreferencesFile() != null ? getPreferencesFile() : "", key, value);
    }

    public SharedPreferences getPrefs() {
        return getPreferencesFile() == null ? PreferenceManager.getDefaultSharedPreferences(this)
                : getSharedPreferences(getPreferencesFile(), Context.MODE_PRIVATE);
    }

    public void setStringPreference(String key, String value) {
        // apply writes to disk later but updates the in-memory preferences at once, so the refresh
        // below already sees the new value.
        getPrefs().edit().putString(key, value).apply();
        onPreferenceChanged(key, value);
        refreshList();
    }

    public void refreshList() {
        // getPreferences is called anew each time and its result replaces the whole list.
        layout.setListItems(getPreferences());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new ListActivityLayout(this);
        setContentView(layout);
        layout.setListAdapter(new WearListViewAdpater<Preference>() {
            @Override
            public Class<? extends View> getCustomLayout(Preference item) {
                // Every row, check box or not, uses the same PreferenceView type.
                return PreferenceView.class;
            }

            @Override
            public void fillCustomLayout(Preference item, View view, boolean isAmbient) {
                ((PreferenceView) view).fill(item, isAmbient);
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Preference>() {
            @Override
            public void onItemClick(Preference item) {
                // Only check boxes are handled here; every other preference type goes to
                // onPreferenceClick for the subclass.
                if (item instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBox = (CheckBoxPreference) item;
                    // Toggling comes first so the value reported below is the new state: a box
                    // that was checked reports false.
                    checkBox.setChecked(!checkBox.isChecked());
                    onPreferenceChanged(item.getKey(), checkBox.isChecked());
                    // Redraws so the row's check mark matches the toggled state.
                    refreshList();
                } else {
                    onPreferenceClick(item);
                }
            }

            @Override
            public void onItemLongClick(Preference item) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        // This first fill is what gives the screen its rows on start.
        refreshList();
    }

    /**
     * Row of one preference: icon, title and, for check boxes, a check mark.
     */
    public static class PreferenceView extends LinearLayout {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView checkView;

        public PreferenceView(Context context) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            AndroidHelper.setPaddingDp(this, 20, 8, 16, 8);
            // 32 dp in pixels for a square icon, e.g. 64 px at density 2.0.
            int size = (int) (32 * getResources().getDisplayMetrics().density);
            iconView = new ImageView(context);
            addView(iconView, new LayoutParams(size, size));
            titleView = new TextView(context);
            titleView.setTextSize(16);
            AndroidHelper.setPaddingDp(titleView, 12, 0, 8, 0);
            // Width 0 with weight 1 lets the title take all the room the icon and check mark
            // leave.
            addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            checkView = new TextView(context);
            checkView.setTextSize(20);
            addView(checkView);
        }

        void fill(Preference preference, boolean isAmbient) {
            iconView.setImageDrawable(preference.getIcon());
            titleView.setText(preference.getTitle());
            // Title and check mark share one color, the ambient one while the screen is in ambient
            // mode.
            int color = getResources().getColor(isAmbient ? R.color.text_ambient : R.color.text_dark);
            titleView.setTextColor(color);
            checkView.setTextColor(color);
            // Check boxes show a ballot box with or without a check (U+2611 or U+2610); other
            // preferences get an empty text and so no mark.
            checkView.setText(preference instanceof CheckBoxPreference ? (((CheckBoxPreference) preference).isChecked() ? "\u2611" : "\u2610") : "");
        }
    }
}
