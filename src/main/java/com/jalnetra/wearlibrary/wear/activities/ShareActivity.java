/*
 * Offers two rows, mail and messages, and on a tap forwards the subject, text, phone file URI and
 * thumbnail from the starting Intent to WearIntents.shareMail or WearIntents.shareMessage. The
 * activity then closes at once without setting a result, so a caller that started it for a result
 * gets no data.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;

/**
 * Lets the user choose the watch app to share a text, and optionally a phone file, with.
 */
public class ShareActivity extends WearActivityBase {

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
                // Only the mail id gets the mail icon; every other id, here share_messages, falls
                // to the message icon.
                return item == R.string.share_mail ? R.drawable.action_share_mail : R.drawable.action_share_message;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(Integer item) {
                Intent intent = getIntent();
                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                // The file URI and thumbnail are optional: an absent extra comes back as null and
                // is handed on as null, as are a missing subject or text.
                Uri uri = intent.getParcelableExtra(WearIntents.EXTRA_PHONE_FILE_URI);
                byte[] thumbnail = intent.getByteArrayExtra(WearIntents.EXTRA_PHONE_FILE_THUMBNAIL);
                // The Integer is unboxed for this compare, so it matches by resource id value
                // rather than by object identity.
                if (item == R.string.share_mail) {
                    WearIntents.shareMail(ShareActivity.this, subject, text, uri, thumbnail);
                } else {
                    WearIntents.shareMessage(ShareActivity.this, subject, text, uri, thumbnail);
                }
                // Finishing right after the call closes the chooser whichever of the two apps was
                // started.
                finish();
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
        // The order of this list sets the order on screen: mail first, messages second.
        layout.setListItems(Arrays.asList(R.string.share_mail, R.string.share_messages));
    }
}
