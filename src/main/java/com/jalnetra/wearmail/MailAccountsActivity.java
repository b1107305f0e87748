/*
 * Shows the mail accounts known on the phone as a list, where each item opens that account's
 * inbox. The accounts arrive asynchronously from MailApi.queryAccounts. When exactly one account
 * comes back, the list is skipped, its inbox opens and this screen finishes. The install prompt
 * for the companion app is requested after the query has been started.
 */
package com.jalnetra.wearmail;

import android.content.Context;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;

public class MailAccountsActivity extends WearActivityBase {
	/**
	 * Set once the single-account inbox has been opened, so a repeated one-account result does not
	 * open it a second time.
	 */
	private boolean hasRedirected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListActivityLayout layout = new ListActivityLayout(this);
		setContentView(layout);
		Analytics.logPageView(this, "Mail", "Show mail accounts");

		layout.setEmptyText(R.string.no_accounts);
		layout.setListAdapter(new WearListViewAdpater<String>() {
			@Override
			public CharSequence getText(String item) {
				return item;
			}

			@Override
			public int getBulletIcon(String item) {
				return R.drawable.action_open_mail;
			}

			@Override
			public int getBulletColor(String item) {
				return MailAccountsActivity.this.getResources().getColor(R.color.colorPrimary);
			}
		});

		layout.setOnItemClickListener(new WearListView.OnItemClickListener<String>() {
			@Override
			public void onTopEmptyRegionClick() {
			}

			@Override
			public void onTopEmptyRegionLongClick() {
			}

			@Override
			public void onItemClick(String item) {
				openInbox(item);
			}

			@Override
			public void onItemLongClick(String item) {
			}
		});
		
		// Reset before the query starts so that each new instance of this activity can redirect
		// once.
		hasRedirected = false;
		
		MailApi.getInstance().queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<String>>() {
			@Override
			public void onDataReceived(ArrayList<String> data) {
				if (data.size() == 1) {
					if (!hasRedirected) {
						hasRedirected = true;
						final String account = data.get(0);
						openInbox(account);						
					}
					// a single account opens its inbox directly, so this list is closed
					finish();
				}
				else {
					// Zero accounts, or two and more, fill the list; with none the list is empty,
					// and the no_accounts text was set above for that case.
					layout.setListItems(data);
				}
			}
			
			@Override
			public Context getContext() {
				return MailAccountsActivity.this;
			}
		});


		showInstallCompanionAppIfNotInstalled(R.string.install_companion_app_message, true);
	}

	private void openInbox(String account) {
		MailInboxActivity.showInbox(this, account);
	}
}
