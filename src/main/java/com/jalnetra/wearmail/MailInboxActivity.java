/*
 * Shows one account's mail threads in a searchable wearable list and binds drawer actions to
 * whatever list is on screen. onCreate takes the account from the start intent, builds the layout,
 * creates the drawer items once, installs the adapter and interaction listener, then calls
 * queryInbox, which fills inboxThreads from MailApi asynchronously. Entering a search replaces the
 * items with results from searchThreads, and leaving it restores inboxThreads. refreshActions
 * rebinds mark-all-read and delete to the list it is given, so it must run only after the drawer
 * items exist. A category-selection result reloads and re-queries the inbox.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.SearchableListActivityLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Activity holding the inbox state; the account, the layout and the drawer items are set in
 * onCreate before any callback can use them.
 */
public class MailInboxActivity extends WearActivityBase {
    /**
     * Intent extra key written by getStartIntent and read back in onCreate and onNewIntent.
     */
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    /**
     * Request code passed to the compose flow; onActivityResult does not act on it.
     */
    private static final int REQUEST_CODE_COMPOSE = 95875;
    /**
     * The only request code onActivityResult reacts to, by reloading the inbox.
     */
    private static final int REQUEST_SELECT_CATEGORIES = 98347;

    /**
     * Comes from the intent extra, so it is null when the extra was not supplied; onNewIntent can
     * replace it.
     */
    private String currentAccount;
    private SearchableListActivityLayout listLayout;
    /**
     * Created once in onCreate; refreshActions only replaces their icons, labels and listeners.
     */
    private ActivityActionDrawerItem composeAction, markAllReadAction, deleteAction, selectCategoriesAction, searchAction;
    /**
     * Replaced whole by each queryInbox result. It starts empty, so leaving search before the
     * first load restores an empty list.
     */
    private ArrayList<MailApi.MailThread> inboxThreads = new ArrayList<MailApi.MailThread>();

    /**
     * Creates an intent to start this activity with.
     *
     * @param context Android context
     * @param account Account whose inbox is displayed
     */
    public static Intent getStartIntent(Context context, String account) {
        Intent intent = new Intent(context, MailInboxActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }
    /**
     * A random request code makes a match with an earlier PendingIntent for this activity
     * unlikely. With flags 0, a match would hand back that earlier PendingIntent with its old
     * account extra.
     */
    public static PendingIntent getStartPendingIntent(Context context, String account) {
        return PendingIntent.getActivity(context, new Random().nextInt(), getStartIntent(context, account), 0);
    }

    /**
     * Starts this activity.
     *
     * @param context Android context
     * @param account Account whose inbox is displayed
     */
    public static void showInbox(Activity context, String account) {
        context.startActivity(getStartIntent(context, account));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null account here is still passed on to every MailApi call.
        currentAccount = getIntent().getStringExtra(EXTRA_ACCOUNT);

        //log analytics
        Analytics.logEvent(this, "Mail", "View Inbox");
        Analytics.logPageView(this, "Mail", "Show inbox");

        //Create list UI
        listLayout = new SearchableListActivityLayout(this);
        setContentView(listLayout);
        // Text shown when the list has no items, e.g. an empty inbox or an empty search result.
        listLayout.setEmptyText(R.string.no_mails);

        //setup drawer actions
        composeAction = listLayout.getDrawer().addAction();
        searchAction = listLayout.addSearchAction();
        selectCategoriesAction = listLayout.getDrawer().addAction();
        markAllReadAction = listLayout.getDrawer().addAction();
        deleteAction = listLayout.getDrawer().addAction();
        listLayout.getDrawer().peekActionMenu();
        // Binding to an empty list leaves mark-all-read and delete disabled until data arrives:
        // areAllThreadsRead returns true for no threads, and the size check fails at 0.
        refreshActions(new ArrayList<MailApi.MailThread>());

        //setup adpater
        listLayout.setListAdapter(new MailThreadAdapter());

        //handle user interaction with the list
        listLayout.setOnUserInteractionListener(new SearchableListActivityLayout.OnUserInteractionListener<MailApi.MailThread>() {
            @Override
            public void onSearchFilterEntered(final String searchFilter) {
                // A null filter means search mode was left. The inbox list and its actions come
                // back without a new query.
                if(searchFilter == null) {
                    //search exited, restore inbox
                    listLayout.setListItems(searchFilter, inboxThreads);
                    refreshActions(inboxThreads);
                    return;
                }

                //start mail search
                listLayout.setSearching(searchFilter);
                // Results arrive asynchronously in startSearch; setSearching only marks the list
                // as busy for this filter.
                startSearch(searchFilter);
            }

            @Override
            public void onSearchFilterChanged(String searchFilter) {
            }

            @Override
            public void onItemClicked(MailApi.MailThread mailThread) {
                //show thread
                MailThreadActivity.show(MailInboxActivity.this, currentAccount, mailThread);
            }

            @Override
            public void onItemLongClicked(MailApi.MailThread mailThread) {
                VibrationAndSound.playTouchFeedback(MailInboxActivity.this);

                //show options for the latest message in the thread
                final MailApi.MailMessage lastMessage = mailThread.messages.get(mailThread.messages.size() - 1);
                MailVibrateSettingsActivity.show(MailInboxActivity.this, currentAccount, lastMessage);
            }
        });

        //display loading progressbar
        listLayout.setProgressBarVisible(true);

        //get threads from inbox
        queryInbox();
    }

    private void startSearch(final String searchFilter) {
        Analytics.logEvent(this, "Mail", "Search Mail");

        //search on phone
        setKeepScreenOn(true);
        MailApi.getInstance().searchThreads(currentAccount, searchFilter, new PhoneData.PhoneDataCallback<ArrayList<MailApi.MailThread>>() {
            @Override
            public Context getContext() {
                return MailInboxActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<MailApi.MailThread> result) {
                setKeepScreenOn(false);
                listLayout.setListItems(searchFilter, result);
                //refresh actions with the new search result threads
                if(searchFilter.equals(listLayout.getSearchFilter())) {
                    refreshActions(result);
                }
            }
        });

    }

    /**
     * Returns true only when no message in any thread is unread, and true for an empty list. It
     * keeps scanning after an unread message, so the result is the same, only reached later. E.g.
     * one thread [read, unread] gives false.
     */
    private boolean areAllThreadsRead(List<MailApi.MailThread> threads) {
        boolean all = true;

        for(MailApi.MailThread thread : threads) {
            for(MailApi.MailMessage message : thread.messages) {
                if(!message.read) {
                    all = false;
                }
            }
        }

        return all;
    }

    /**
     * Keeps input order and adds each thread at most once; the break stops at the first unread
     * message. E.g. a thread with two unread messages appears once.
     */
    private ArrayList<MailApi.MailThread> getUnreadThreads(List<MailApi.MailThread> threads) {
        ArrayList<MailApi.MailThread> unreadThreads = new ArrayList<MailApi.MailThread>();
        for(MailApi.MailThread thread : threads) {
            for(MailApi.MailMessage message : thread.messages) {
                if(!message.read) {
                    unreadThreads.add(thread);
                    break;
                }
            }
        }
        return unreadThreads;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Categories may have changed, so the cached inbox is reloaded on the phone before
        // querying it again. Every result code is handled the same way.
        if(requestCode == REQUEST_SELECT_CATEGORIES) {
            //category selection may have changed, reload inbox
            MailApi.getInstance().reloadInbox(currentAccount);
            queryInbox();
        }
    }

    /**
     * Called with the inbox list or a search result. Each listener below captures that list, so
     * later clicks act on the list shown when the bind happened, not on a later one. Compose and
     * select-categories do not depend on the list and are rebound the same way each time.
     */
    private void refreshActions(final List<MailApi.MailThread> threads) {
        //setup compose action
        composeAction.setAction(R.drawable.action_write, R.string.compose, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                MailChooseRecipientActivity.compose(MailInboxActivity.this, REQUEST_CODE_COMPOSE, currentAccount);
            }
        });

        //setup select categories button
        selectCategoriesAction.setAction(R.drawable.action_select_folder, R.string.select_categories, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                // Copies the account's selected categories into an ArrayList before passing them
                // to the chooser.
                ArrayList<String> selected = new ArrayList<String>(AccountSettings.getSelectedCategories(MailInboxActivity.this, currentAccount));
                MailSelectCategoryActivity.show(MailInboxActivity.this, REQUEST_SELECT_CATEGORIES, currentAccount, selected);
            }
        });

        //setup "mark all read" button
        if( !areAllThreadsRead(threads) ) {
            markAllReadAction.setDelayedPhoneAction(R.drawable.action_read, R.string.mark_all_read, R.string.marking, new ActivityActionDrawerItem.OnPhoneActionListener() {
                @Override
                public boolean onInterceptDelay() {
                    return false;
                }

                @Override
                public void onExecute(PhoneActions.PhoneActionCallback callback) {
                    // Sends only threads holding an unread message, so fully read threads are not
                    // marked again.
                    MailApi.getInstance().markAllThreadsAsRead(currentAccount, getUnreadThreads(threads), callback);
                }

                @Override
                public void onSuccess() {
                    //mark all threads/messages as read
                    for(MailApi.MailThread thread : threads) {
                        for(MailApi.MailMessage message : thread.messages) {
                            message.read = true;
                        }
                    }
                    //update contents
                    listLayout.setListItems(listLayout.getSearchFilter(), threads);
                    // With every message now read, this rebind disables mark-all-read.
                    refreshActions(threads);
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onFail(String reason) {

                }
            });
        } else {
            markAllReadAction.setDisabledAction(R.drawable.action_read, R.string.mark_all_read);
        }

        //setup "delete" action
        if(threads.size() > 0) {
            deleteAction.setDelayedPhoneAction(R.drawable.action_delete, R.string.delete, R.string.deleting, new ActivityActionDrawerItem.OnPhoneActionListener() {
                @Override
                public boolean onInterceptDelay() {
                    return false;
                }

                // Carries the thread picked in onExecute over to onSuccess, which removes that
                // same object.
                private MailApi.MailThread mailThread;

                @Override
                public void onExecute(PhoneActions.PhoneActionCallback callback) {
                    // Deletes whichever thread is centered when the action runs; onSuccess
                    // removes that same thread, wherever the list has scrolled since.
                    mailThread = (MailApi.MailThread) listLayout.getCenterItem();
                    MailApi.getInstance().deleteThread(currentAccount, mailThread.id, callback);
                }

                @Override
                public void onSuccess() {
                    //remove thread from list and refresh
                    // Removes from the captured list. When the actions were built from the inbox,
                    // that list is inboxThreads itself, so the inbox stays in step.
                    threads.remove(mailThread);
                    listLayout.setListItems(listLayout.getSearchFilter(), threads);
                    // Deleting the last thread leaves an empty list, and this rebind then disables
                    // delete.
                    refreshActions(threads);
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onFail(String reason) {

                }
            });
        } else {
            deleteAction.setDisabledAction(R.drawable.action_delete, R.string.delete);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switches to the new intent's account. The list keeps its old items until queryInbox
        // returns.
        currentAccount = intent.getStringExtra(EXTRA_ACCOUNT);

        //repeat query
        queryInbox();
    }

    private void queryInbox() {
        MailApi.getInstance().queryInbox(currentAccount, new PhoneData.PhoneDataCallback<ArrayList<MailApi.MailThread>>() {
            @Override
            public Context getContext() {
                return MailInboxActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<MailApi.MailThread> result) {
                // The inbox cache is replaced even during a search, so leaving search later shows
                // these fresh threads.
                inboxThreads = result;
                listLayout.setListItems(null, result);

                // In search mode the actions stay bound to the search results rather than to the
                // inbox.
                if(listLayout.getSearchFilter() == null) {
                    //we're not in search mode, so refresh actions with inbox contents
                    refreshActions(result);
                }
            }
        });
    }

    /**
     * One list row: the inflated thread_list_item layout with its text views cached once, so fill
     * only sets text, visibility and color.
     */
    public static class MailThreadDetailsView extends LinearLayout {
        private TextView fromView, dateView, dateViewUnread, countView, snippetView;

        public MailThreadDetailsView(Context context) {
            super(context);

            //inflate the layout
            ViewGroup v = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.thread_list_item, null);
            // The inflated row fills this view in width and height.
            addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //cache text views
            fromView = (TextView)v.findViewById(R.id.threadListItemFrom);
            dateView = (TextView)v.findViewById(R.id.threadListItemDate);
            dateViewUnread = (TextView)v.findViewById(R.id.threadListItemDateUnread);
            countView = (TextView)v.findViewById(R.id.threadListItemCount);
            snippetView = (TextView)v.findViewById(R.id.threadListItemSnippet);
        }

        /**
         * The same date text goes into two views, and the read state picks which one is visible.
         * Read threads show dateView and unread ones show dateViewUnread. Ambient mode only
         * changes the snippet color.
         */
        public void fill(String currentAccount, MailApi.MailThread thread, boolean isAmbient) {
            boolean read = MailToString.showAsRead(thread);
            fromView.setText(MailToString.getShortFrom(getContext(), currentAccount, thread));
            CharSequence dateString = MailToString.getShortDate(getContext(), thread);
            dateView.setText(dateString);
            dateViewUnread.setText(dateString);
            dateView.setVisibility(read ? View.VISIBLE : View.GONE);
            dateViewUnread.setVisibility(read ? View.GONE : View.VISIBLE);
            countView.setText(MailToString.getMessageCount(thread));
            snippetView.setText(MailToString.getThreadSnippet(thread));
            snippetView.setTextColor(isAmbient ? getResources().getColor(R.color.text_ambient) : getResources().getColor(R.color.text_dark));
        }
    }

    /**
     * Lets the shared wearable list render each thread as a MailThreadDetailsView row.
     */
    private class MailThreadAdapter extends WearListViewAdpater<MailApi.MailThread> {
        @Override
        public Class<? extends View> getCustomLayout(MailApi.MailThread item) {
            //list item as a view
            return MailThreadDetailsView.class;
        }

        @Override
        public void fillCustomLayout(MailApi.MailThread item, View v, boolean isAmbient) {
            //if we use custom layout, copy data in here
            ((MailThreadDetailsView)v).fill(MailInboxActivity.this.currentAccount, item, isAmbient);
        }

        @Override
        public int getBackgroundColor(MailApi.MailThread item, int position) {
            //alternate row colors
            return (position % 2) == 0 ? Color.TRANSPARENT : 0xFFF5F5F5;
        }
    }
}
