/*
 * Main phone screen: it lists the mail accounts, opens per-account settings and routes intents
 * from notifications. The static factories build PendingIntents carrying extras that
 * showDialogAfterStart reads on first creation or in onNewIntent. From these it chooses the shop,
 * account settings, the what's-new dialog or the default start sequence. onCreate wires up the
 * account list, whose adapter stays empty until a MailApiBase callback delivers the accounts. The
 * options menu depends on purchase state and on the number of providers, and activity results are
 * passed on to MailApiBase.
 */
package com.jalnetra.wearmail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.phone.activities.CompanionAppActivityBase;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhoneActivity extends CompanionAppActivityBase
{

    /**
     * A random request code makes each call produce a separate PendingIntent rather than updating
     * one with an equal intent. CLEAR_TOP removes activities above an existing instance in the
     * task.
     */
    public static PendingIntent getPackageUpgradedNotificationClickedPendingIntent(Context context) {
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.putExtra("EXTRA_UPGRADE_NOTIFICATION_CLICKED", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                new Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * "by" is passed unchanged to showShop when the intent is handled; PhoneApplication passes
     * "notification".
     */
    public static PendingIntent getShowShopPendingIntent(Context context, String by) {
        Intent intent = new Intent(context, PhoneActivity.class);
        intent.putExtra("EXTRA_SHOW_SHOP", by);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(
                context,
                new Random().nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(
                R.layout.account_list_drawer, R.string.accounts, R.string.app_name_watch, R.drawable.ic_launcher_wear,
                120000,
                new int[]{R.drawable.screenshot1, R.drawable.screenshot2, R.drawable.screenshot3});

        ListView listView = (ListView) findViewById(R.id.phoneList);
        final AccountListAdapter adapter = new AccountListAdapter();
        listView.setAdapter(adapter);
        // The list starts empty; the callback replaces the adapter's list, and getContext ties the
        // query to this activity.
        MailApiBase.getInstance().queryAccounts(new PhoneData.PhoneDataCallback<ArrayList<String>>() {
            @Override
            public Context getContext() {
                return PhoneActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<String> accounts) {
                adapter.setAccounts(accounts);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds account names, so the clicked row's name picks which settings
                // screen opens.
                String account = (String) adapter.getItem(position);
                AccountSettingsActivity.show(PhoneActivity.this, account);
            }
        });

        addFloatingButton(R.drawable.ic_accounts, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
        addDrawerAction(R.drawable.ic_add, R.string.add_account, new Runnable() {
            @Override
            public void run() {
                MailApiBase.getInstance().startAccountChooser(PhoneActivity.this);
            }
        });
        // a re-created screen has handled its intent already
        if (savedInstanceState == null) {
            showDialogAfterStart(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showDialogAfterStart(intent);
    }

    private void showDialogAfterStart(Intent intent) {
        // Extras are checked in a fixed order and only the first one present is acted on; an
        // intent with none of them runs the default sequence.
        if (intent.hasExtra("EXTRA_SHOW_SHOP")) {
            showShop(intent.getStringExtra("EXTRA_SHOW_SHOP"));
        } else if (intent.hasExtra("EXTRA_ACCOUNT_SETTINGS")) {
            final String account = intent.getStringExtra("EXTRA_ACCOUNT_SETTINGS");
            AccountSettingsActivity.show(this, account);
        } else if (intent.hasExtra("EXTRA_UPGRADE_NOTIFICATION_CLICKED")) {
            WhatsNewDialog.show(this);
        } else {
            // Default sequence: an authorization check, then the once-only cross-promotion, then
            // the account chooser only if no provider exists yet.
            MailApiBase.getInstance().checkAuthorizations(this, new Runnable() {
                @Override
                public void run() {
                    WhatsNewDialog.showCrossPromoOnce(PhoneActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            if (MailApiBase.getInstance().getProviders().size() == 0) {
                                MailApiBase.getInstance().startAccountChooser(PhoneActivity.this);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is also handed to MailApiBase together with this activity.
        MailApiBase.getInstance().onActivityResult(this, requestCode, resultCode, intent);
    }

    /**
     * Backs the account list with plain account-name strings; row ids are the positions.
     */
    private class AccountListAdapter extends BaseAdapter {
        public List<String> accounts = new ArrayList<String>();

        /**
         * Keeps the given list itself, not a copy, and redraws the list.
         */
        public void setAccounts(List<String> accounts) {
            this.accounts = accounts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their text is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(PhoneActivity.this).inflate(R.layout.account_list_entry, parent, false);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.accountName);
            tv.setText(accounts.get(position));
            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The purchase item hides once the full version is owned; the account settings item shows
        // only when there is exactly one provider.
        menu.findItem(R.id.mainMenuPurchase).setVisible(!isFullVersion());
        menu.findItem(R.id.mainMenuBundlePurchase).setVisible(isSingleFullVersion());
        menu.findItem(R.id.mainMenuSettings).setVisible(MailApiBase.getInstance().getProviders().size() == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.mainMenuPurchase:
                showShopFromFullVersionButton();
                break;
            case R.id.mainMenuBundlePurchase:
                showShopFromBundleButton();
                break;
            case R.id.mainMenuAbout:
                showAboutDialog("about.html");
                break;
            case R.id.mainMenuCommunity:
                showGPlusCommunity();
                break;
            case R.id.mainMenuGeneralSettings:
                SettingsActivity.show(this);
                break;
            case R.id.mainMenuSettings:
                // Checked again so the get(0) below runs only when there is exactly one provider.
                if (MailApiBase.getInstance().getProviders().size() == 1) {
                    AccountSettingsActivity.show(this,
                            MailApiBase.getInstance().getProviders().get(0).getAccount());
                }
                break;
            case R.id.mainMenuAddAccount:
                MailApiBase.getInstance().startAccountChooser(this);
                break;
            case R.id.mainMenuWhatsNew:
                WhatsNewDialog.show(this);
                break;
        }

        // Returns true for every item, including ids not listed above.
        return true;
    }

}
