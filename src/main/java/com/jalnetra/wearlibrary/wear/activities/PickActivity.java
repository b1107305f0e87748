/*
 * Shows a one-row list whose tap starts WearIntents.pickPhoto with the MIME type this activity was
 * started with, then waits for that pick to come back. A successful pick is passed on to this
 * activity's own caller and the screen closes; a cancelled pick leaves the list open for another
 * try.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;

/**
 * Lets the user choose the watch app to pick a phone file of the intent's type from, and returns
 * that app's result (the picked file) as its own.
 */
public class PickActivity extends WearActivityBase {

    /**
     * Request code that lets onActivityResult tell the pick started here from any other result.
     */
    private static final int REQUEST_PICK = 4711;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);
        layout.setListAdapter(new WearListViewAdpater<Integer>() {
            @Override
            public CharSequence getText(Integer item) {
                return getString(item);
            }

            @Override
            public int getBulletIcon(Integer item) {
                return R.drawable.action_pick_photo;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(Integer item) {
                // The tapped item is not read, since the list holds only the pick_photos row;
                // getType() is null when the caller set no type.
                WearIntents.pickPhoto(PickActivity.this, REQUEST_PICK, getIntent().getType());
            }

            @Override
            public void onItemLongClick(Integer item) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        layout.setListItems(Arrays.asList(R.string.pick_photos));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome keeps the activity open, so the caller gets nothing back until a pick
        // succeeds or the user leaves.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            // The picker's Intent is handed on as the result, so the caller reads the picked file
            // from the extras the picker wrote.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
