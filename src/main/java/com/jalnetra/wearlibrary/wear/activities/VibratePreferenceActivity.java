/*
 * Shows a list of vibration patterns read from two parallel resource arrays, pref_vibrate_values
 * as the items and pref_vibrate_entries as their labels. A caller starts it through show, passing
 * a setting key and the current pattern. A tap on a pattern plays it and ends in
 * finishWithPattern; the "record" row starts VibrateRecordActivity instead, and a recorded pattern
 * comes back through onActivityResult into the same finishWithPattern, so both paths hand the
 * caller the same key and pattern extras.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the vibration patterns of a setting, the current one marked. A tap plays the pattern and
 * returns it under EXTRA_PATTERN together with the setting's EXTRA_KEY; "record" first records a
 * pattern with VibrateRecordActivity.
 */
public class VibratePreferenceActivity extends WearActivityBase {

    public static final String EXTRA_KEY = "EXTRA_KEY";
    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";
    private static final int REQUEST_RECORD = 5123;

    /**
     * The key is never read here, only sent back, so one result handler in the caller can serve
     * several vibrate settings.
     */
    public static void show(Activity parent, int requestCode, String key, String currentPattern) {
        Intent intent = new Intent(parent, VibratePreferenceActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATTERN, currentPattern);
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arrays must match in length and order: the label of values[i] is entries[i].
        final List<String> entries = Arrays.asList(getResources().getStringArray(R.array.pref_vibrate_entries));
        final List<String> values = Arrays.asList(getResources().getStringArray(R.array.pref_vibrate_values));
        final String current = getIntent().getStringExtra(EXTRA_PATTERN);

        ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);
        layout.setListAdapter(new WearListViewAdpater<String>() {
            @Override
            public CharSequence getText(String value) {
                // Items come only from values, so indexOf finds each one; the third value, for
                // example, gets the third entry as its label.
                return entries.get(values.indexOf(value));
            }

            @Override
            public int getBulletIcon(String value) {
                // The check mark is tested first, so with current "off" the off row shows
                // action_check instead of vibrate_off.
                return value.equals(current) ? R.drawable.action_check : "off".equals(value) ? R.drawable.vibrate_off : R.drawable.vibrate_on;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<String>() {
            @Override
            public void onItemClick(String value) {
                if ("record".equals(value)) {
                    VibrateRecordActivity.show(VibratePreferenceActivity.this, REQUEST_RECORD);
                } else {
                    // Playing before finishing lets the user feel the chosen pattern as the list
                    // closes.
                    VibrationAndSound.playPattern(VibratePreferenceActivity.this, value);
                    finishWithPattern(value);
                }
            }

            @Override
            public void onItemLongClick(String value) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        layout.setListItems(values);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording leaves the list open, so nothing is returned until a choice is
        // made.
        if (requestCode == REQUEST_RECORD && resultCode == RESULT_OK) {
            finishWithPattern(data.getStringExtra(VibrateRecordActivity.EXTRA_PATTERN));
        }
    }

    private void finishWithPattern(String pattern) {
        Intent result = new Intent();
        // The key is copied from the starting Intent, which show filled in.
        result.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
        result.putExtra(EXTRA_PATTERN, pattern);
        setResult(RESULT_OK, result);
        finish();
    }
}
