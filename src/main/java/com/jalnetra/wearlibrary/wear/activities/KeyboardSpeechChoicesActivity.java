/*
 * Lets the user pick a text either by tapping one of the caller's suggested choices or by
 * speaking, and returns that text to the calling activity. show() carries the choices in as a
 * string list extra. onCreate() builds a list whose first row is a speech prompt, followed by one
 * row per choice. Both a tap on a choice row and a finished speech recognition end in
 * finishWithResult(), which returns the text under EXTRA_RESULT with RESULT_OK.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

public class KeyboardSpeechChoicesActivity extends WearActivityBase {

    private static final String EXTRA_CHOICES = "EXTRA_CHOICES";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    private ListActivityLayout layout;

    /**
     * Copies choices into an ArrayList because putStringArrayListExtra takes that type. With null
     * choices no extra is put, and the list shows only the speech row. The picked text reaches the
     * parent's onActivityResult under requestCode.
     */
    public static void show(Activity parent, int requestCode, List<String> choices) {
        Intent intent = new Intent(parent, KeyboardSpeechChoicesActivity.class);
        if (choices != null)
            intent.putStringArrayListExtra(EXTRA_CHOICES, new ArrayList<>(choices));
        parent.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout = new ListActivityLayout(this) {
            @Override
            public void onSpeechRecognized(final List<String> variants, Runnable done) {
                // The done callback passed in is not forwarded. The layout instead gets one that,
                // when run, finishes with the first recognized variant.
                super.onSpeechRecognized(variants, new Runnable() {
                    @Override
                    public void run() {
                        finishWithResult(variants.get(0));
                    }
                });
            }

            @Override
            public void onSpeechRecognizerEnabledChange(boolean enabled) {
            }
        });
        setSpeechRecognitionEnabledAlways();

        layout.setListAdapter(new WearListViewAdpater<ListItem>() {
            @Override
            public CharSequence getText(ListItem item) {
                // A null choice marks the speech row, which shows the speak_now string and the
                // speech icon in place of a choice.
                return item.choice == null ? KeyboardSpeechChoicesActivity.this.getString(R.string.speak_now) : item.choice;
            }

            @Override
            public int getBulletIcon(ListItem item) {
                return R.drawable.action_choices;
            }

            @Override
            public boolean isSpeechRecognitionIcon(ListItem item) {
                return item.choice == null;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
            @Override
            public void onItemClick(ListItem item) {
                // Taps on the speech row carry a null choice and are ignored here, so they do not
                // close the activity.
                String choice = item.choice;
                if (choice != null) {
                    finishWithResult(choice);
                }
            }

            @Override
            public void onItemLongClick(ListItem item) {

            }

            @Override
            public void onTopEmptyRegionClick() {

            }

            @Override
            public void onTopEmptyRegionLongClick() {

            }
        });

        // The choice-less item goes first, so the speech row sits above the choices, which keep
        // the order they were given in.
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem());

        List<String> choices = getIntent().getStringArrayListExtra(EXTRA_CHOICES);
        if (choices != null) {
            for (String choice : choices) {
                items.add(new ListItem(choice));
            }
        }

        layout.setListItems(items);
    }

    private void finishWithResult(String choice) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_RESULT, choice);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Row model; choice stays null only for the speech row built by the no-argument constructor.
     */
    private static class ListItem {

        public String choice;

        public ListItem(String choice) {
            this.choice = choice;
        }

        public ListItem() {
        }
    }
}
