/*
 * Receives shared text, a subject and a phone file URI, then asks the mail API for the phone's
 * accounts. When exactly one account comes back, the recipient chooser starts at once and this
 * screen finishes. Otherwise the accounts are listed, and tapping one starts the same chooser with
 * the shared data. An OK result from the chooser closes this screen.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;

public class MailShareActivity extends Activity {

    /**
     * Used both to start the chooser and to recognise its result in onActivityResult.
     */
    private static final int REQUEST_CODE_SHARE = 75438;

    /**
     * Keeps a repeated single-account callback from starting the chooser a second time.
     */
    private boolean hasRedirected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Read by a literal key, while the thumbnail is read later through a WearIntents constant.
        final Uri phoneFileUri = intent.getParcelableExtra("EXTRA_PHONE_FILE_URI");

        final ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);
        layout.setEmptyText(R.string.no_accounts);
        layout.setListAdapter(new WearListViewAdpater<String>() {
            @Override
            public CharSequence getText(String account) {
                return account;
            }

            @Override
            public int getBulletColor(String account) {
                return MailShareActivity.this.getResources().getColor(R.color.colorPrimary);
            }

            @Override
            public int getBulletIcon(String account) {
                return R.drawable.action_write;
            }
        });
        layout.setOnItemClickListener(new WearListView.OnItemClickListener<String>() {
            @Override
            public void onItemClick(String account) {
                chooseReceipient(account, subject, text, phoneFileUri);
            }

            @Override
            public void onItemLongClick(String account) {
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });

        hasRedirected = false;
        MailApi.getInstance()
                .queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<String>>() {
                    @Override
                    public Context getContext() {
                        return MailShareActivity.this;
                    }

                    @Override
                    public void onDataReceived(ArrayList<String> accounts) {
                        // Exactly one account skips the list; zero or several accounts fill the
                        // list, so zero gives an empty list.
                        if (accounts.size() == 1) {
                            if (!hasRedirected) {
                                hasRedirected = true;
                                String account = accounts.get(0);
                                chooseReceipient(account, subject, text, phoneFileUri);
                            }
                            // Runs on every single-account callback, including repeats that start
                            // nothing.
                            finish();
                        } else {
                            layout.setListItems(accounts);
                        }
                    }
                });
    }

    private void chooseReceipient(String account, String subject, String text, Uri phoneFileUri) {
        // The thumbnail bytes are read from the starting intent each time a chooser is launched.
        MailChooseRecipientActivity.share(MailShareActivity.this, REQUEST_CODE_SHARE, account, subject, text, phoneFileUri,
                getIntent().getByteArrayExtra(WearIntents.EXTRA_PHONE_FILE_THUMBNAIL));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result closes the screen; any other result leaves the account list showing.
        if (requestCode == REQUEST_CODE_SHARE) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
