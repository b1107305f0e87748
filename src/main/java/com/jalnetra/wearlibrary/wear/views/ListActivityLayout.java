/*
 * Stacks the list, the empty text and a centred spinner in a frame that fills the white vertical
 * layout. The list sits inside a SwipeRefreshLayout that starts disabled. setListItems hands the
 * items to the list, shows the empty text only if the list then holds nothing, and hides the
 * spinner. Showing the spinner hides the empty text. Speech and ambient callbacks are forwarded to
 * the list, and ambient mode also switches the background to black.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.List;

/**
 * Activity content showing a WearListView, with an empty text once an empty list is set and a
 * progress spinner. Speech recognizer events go to the list's speech icons.
 */
public class ListActivityLayout extends WearLinearLayout implements SpeechRecognizerView, AmbientView {

    /**
     * Typed with Object so that one field serves every element type; the generic setters cast it
     * to the caller's type.
     */
    protected final WearListView<Object> listView;
    protected final SwipeRefreshLayout refreshLayout;
    private final TextView emptyView;
    private final ProgressBar progressBar;

    public ListActivityLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        FrameLayout frame = new FrameLayout(context);
        // Height 0 with weight 1 lets the frame take the space left by rows that a subclass adds
        // above it.
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        listView = new WearListView<>(context);
        refreshLayout = new SwipeRefreshLayout(context);
        // Pull-to-refresh is off unless a subclass enables it.
        refreshLayout.setEnabled(false);
        refreshLayout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(refreshLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(16);
        emptyView.setTextColor(getResources().getColor(R.color.text_subtitle));
        AndroidHelper.setPaddingDp(emptyView, 20, 0, 20, 0);
        emptyView.setVisibility(GONE);
        // Added after the refresh layout, so it draws over the list. The spinner, added last,
        // draws over both.
        frame.addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        frame.addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setEmptyText(int textRes) {
        emptyView.setText(textRes);
    }

    /**
     * The cast goes through a wildcard because WearListView<Object> cannot be cast straight to
     * WearListView<T>. It is unchecked, so the adapter, the listener and the items must agree on
     * T.
     */
    @SuppressWarnings("unchecked")
    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        ((WearListView<T>) (WearListView<?>) listView).setListAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    public <T> void setOnItemClickListener(WearListView.OnItemClickListener<T> listener) {
        ((WearListView<T>) (WearListView<?>) listView).setListener(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> void setListItems(List<T> items) {
        ((WearListView<T>) (WearListView<?>) listView).setItems(items);
        // The empty text follows what the list holds after setItems. It stays hidden until the
        // first call.
        emptyView.setVisibility(listView.getItems().isEmpty() ? VISIBLE : GONE);
        // Results arriving end any loading state, so callers need not hide the spinner themselves.
        setProgressBarVisible(false);
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        // Hiding the spinner does not bring the empty text back; only setListItems does.
        if (visible)
            emptyView.setVisibility(GONE);
    }

    public Object getCenterItem() {
        return listView.getCenterItem();
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        // Round screens reserve 40 dp at the top of the list, square ones 20 dp.
        listView.setTopRegionHeightDp(isRoundWatch() ? 40 : 20);
    }

    @Override
    public void onSpeechRecognizerEnabledChange(boolean enabled) {
        listView.setSpeechRecognizerEnabled(enabled);
    }

    @Override
    public void onSpeechVolumeChanged(int normalizedVolume, boolean isAnalyzing) {
        listView.setSpeechVolume(normalizedVolume, isAnalyzing);
    }

    /**
     * The list itself does nothing with the words, so it is done at once.
     */
    @Override
    public void onSpeechRecognized(List<String> variants, Runnable onDone) {
        onDone.run();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
        // Sets a black background and the list's ambient flag; onExitAmbient reverses both.
        listView.setAmbient(true);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(Color.WHITE);
        listView.setAmbient(false);
    }

    /**
     * Nothing here changes on an ambient update, so the update is ignored.
     */
    @Override
    public void onUpdateAmbient() {
    }
}
