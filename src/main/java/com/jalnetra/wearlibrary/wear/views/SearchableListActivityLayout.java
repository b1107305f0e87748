/*
 * Adds a search bar (field plus a cross) above the list and a "searching" line under it, and turns
 * pull-to-refresh on. The field never raises the system soft input; tapping it opens the
 * activity's Keyboard, and the keyboard closing calls enterSearch. searchFilter holds the filter
 * that results are expected for, set by setSearching, enterSearch and, when search is enabled, by
 * each text change. exitSearch clears the field with ignoreChanges raised, resets the state, and
 * reports null as both changed and entered filter.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

import java.util.List;

/**
 * List with a search field at the top, typed on the watch keyboard. With search enabled the field
 * is always shown and every change is reported; otherwise the drawer's search action opens it, and
 * the filter is entered when the keyboard closes (an empty one leaves search, as does the cross).
 * Results are shown only for the filter they were made for. Pulling the list down asks for a
 * refresh unless refreshing is disabled.
 */
public class SearchableListActivityLayout extends ListActivityLayout {

    private final LinearLayout searchBar;
    private final EditText searchField;
    private final TextView searchingView;
    /**
     * Stored with Object items so that one field serves any item type;
     * setOnUserInteractionListener does the unchecked cast.
     */
    private OnUserInteractionListener<Object> listener;
    private boolean searchEnabled;
    /**
     * Raised by exitSearch while it empties the field, so that the TextWatcher does not report
     * that change; exitSearch reports it itself.
     */
    private boolean ignoreChanges;
    /**
     * null means no search. setListItems(String, List) accepts only results made for this value.
     */
    private String searchFilter;
    /**
     * Passed to the keyboard on each opening; setKeyboardInputType switches it to the e-mail
     * search layout.
     */
    private int keyboardType = Keyboard.TYPE_SEARCH;

    public SearchableListActivityLayout(Context context) {
        super(context);
        searchBar = new LinearLayout(context);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setVisibility(GONE);
        // Index 0 puts the bar above the frame that the base class added.
        addView(searchBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setTextSize(16);
        searchField.setTextColor(getResources().getColor(R.color.text_dark));
        searchField.setHint(R.string.search);
        // The system soft input never appears for this field; the click listener opens the watch
        // Keyboard instead.
        searchField.setShowSoftInputOnFocus(false);
        searchField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openKeyboard();
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ignoreChanges)
                    return;
                // An empty field is reported as null, the same value that means no search.
                String filter = s.length() > 0 ? s.toString() : null;
                // Only with search enabled does typing change which results are accepted.
                // Otherwise searchFilter changes when the filter is entered, but the listener
                // hears every change either way.
                if (searchEnabled)
                    searchFilter = filter;
                if (listener != null)
                    listener.onSearchFilterChanged(filter);
            }
        });
        searchBar.addView(searchField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView clear = new TextView(context);
        clear.setText("\u2715");
        clear.setTextSize(18);
        clear.setTextColor(getResources().getColor(R.color.text_subtitle));
        AndroidHelper.setPaddingDp(clear, 8, 4, 8, 4);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearch();
            }
        });
        searchBar.addView(clear);
        searchingView = new TextView(context);
        searchingView.setGravity(Gravity.CENTER);
        searchingView.setTextColor(getResources().getColor(R.color.text_subtitle));
        searchingView.setVisibility(GONE);
        // Index 1 places this line between the search bar and the list frame.
        addView(searchingView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Unlike the base list, pull-to-refresh is on by default here; disableRefreshing turns it
        // off.
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull gesture's spinner is stopped at once; nothing here waits for the
                // refresh to finish.
                refreshLayout.setRefreshing(false);
                if (listener != null)
                    listener.onSwipeRefreshed();
            }
        });
    }

    public ActivityDrawer getDrawer() {
        // The context must be a WearActivityBase, otherwise the cast throws ClassCastException.
        return ((WearActivityBase) getContext()).getDrawer();
    }

    /**
     * Adds the drawer action that opens the search field.
     */
    public ActivityActionDrawerItem addSearchAction() {
        ActivityActionDrawerItem item = getDrawer().addAction();
        item.setAction(R.drawable.action_search, R.string.search, new ActivityActionDrawerItem.OnActionListener() {
            @Override
            public boolean onInterceptDelay() {
                return false;
            }

            @Override
            public void onClick() {
                // The bar is shown before the keyboard opens, since it is hidden while search is
                // not enabled and no filter is set.
                searchBar.setVisibility(VISIBLE);
                openKeyboard();
            }
        });
        return item;
    }

    @SuppressWarnings("unchecked")
    public <T> void setOnUserInteractionListener(final OnUserInteractionListener<T> listener) {
        this.listener = (OnUserInteractionListener<Object>) listener;
        // Item taps and long taps reach the listener through the list's item listener. Taps on the
        // list's empty top region do nothing.
        setOnItemClickListener(new WearListView.OnItemClickListener<T>() {
            @Override
            public void onItemClick(T item) {
                listener.onItemClicked(item);
            }

            @Override
            public void onItemLongClick(T item) {
                listener.onItemLongClicked(item);
            }

            @Override
            public void onTopEmptyRegionClick() {
            }

            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
    }

    /**
     * Items made for another filter than the current one are dropped.
     */
    public <T> void setListItems(String filter, List<T> items) {
        // Null-aware equality: a null filter matches only a null searchFilter. For example,
        // results for "ab" that arrive after "abc" was set are dropped.
        if (filter == null ? searchFilter != null : !filter.equals(searchFilter))
            return;
        searchingView.setVisibility(GONE);
        // This goes to the base setListItems, which also hides the spinner.
        setListItems(items);
    }

    /**
     * Shows that a search for filter is running.
     */
    public void setSearching(String filter) {
        searchFilter = filter;
        searchingView.setText(getResources().getString(R.string.searching, filter));
        searchingView.setVisibility(VISIBLE);
        // setListItems(null) hides the spinner and may show the empty text.
        // setProgressBarVisible(true) must come after it to show the spinner and hide that text
        // again.
        setListItems(null);
        setProgressBarVisible(true);
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void disableRefreshing() {
        refreshLayout.setEnabled(false);
    }

    /**
     * androidInputType is an android.text.InputType value; e-mail addresses get the e-mail
     * search keyboard.
     */
    public void setKeyboardInputType(int androidInputType) {
        searchField.setInputType(androidInputType);
        // Only the variation bits are compared. TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_EMAIL_ADDRESS picks the e-mail search keyboard, and every other type
        // picks the plain search one.
        keyboardType = (androidInputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                ? Keyboard.TYPE_EMAIL_SEARCH : Keyboard.TYPE_SEARCH;
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
        // The bar stays visible while a filter is active, even when search is disabled.
        searchBar.setVisibility(enabled || searchFilter != null ? VISIBLE : GONE);
    }

    public void setSearchHint(int hintRes) {
        searchField.setHint(hintRes);
    }

    private void openKeyboard() {
        searchField.requestFocus();
        // The keyboard comes from the activity, so its type, choices and action are set again on
        // every opening.
        final Keyboard keyboard = ((WearActivityBase) getContext()).getKeyboard();
        keyboard.setInputType(keyboardType);
        keyboard.setChoices(null);
        keyboard.setAction(Keyboard.ACTION_SEARCH, null);
        keyboard.setOnKeyboardVisibiltyChangedListener(new Keyboard.OnKeyboardVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                // the keyboard moves the focus away before it tells of its closing, so this
                // listener is for this search field's keyboard only
                if (!isVisible) {
                    // Unregistering before enterSearch makes each opening lead to exactly one
                    // enterSearch.
                    keyboard.setOnKeyboardVisibiltyChangedListener(null);
                    enterSearch();
                }
            }
        });
        keyboard.setVisible(true, searchField);
    }

    private void enterSearch() {
        String filter = searchField.getText().length() > 0 ? searchField.getText().toString() : null;
        // An empty filter leaves search only when search is not enabled. With search enabled, an
        // empty field is entered as a null filter like any other value.
        if (filter == null && !searchEnabled) {
            exitSearch();
        } else if (listener != null) {
            // Without a listener the entered text does not change searchFilter.
            searchFilter = filter;
            listener.onSearchFilterEntered(filter);
        }
    }

    private void exitSearch() {
        // ignoreChanges is raised only around setText, so the TextWatcher skips just this one
        // change.
        ignoreChanges = true;
        searchField.setText("");
        ignoreChanges = false;
        searchField.clearFocus();
        searchFilter = null;
        searchingView.setVisibility(GONE);
        // The bar stays only when search is enabled.
        searchBar.setVisibility(searchEnabled ? VISIBLE : GONE);
        if (listener != null) {
            // Null is reported as both the changed and the entered filter, so listeners that track
            // either callback are reset.
            listener.onSearchFilterChanged(null);
            listener.onSearchFilterEntered(null);
        }
    }

    public interface OnUserInteractionListener<T> {
        void onItemClicked(T item);

        void onItemLongClicked(T item);

        void onSearchFilterChanged(String filter);

        /**
         * null when search was left.
         */
        void onSearchFilterEntered(String filter);

        /**
         * A default no-op, so a listener has to implement it only when refreshing is used.
         */
        default void onSwipeRefreshed() {
        }
    }
}
