/*
 * Forwards the new vertical offset of each scroll change to at most one listener, after the base
 * ScrollView's own handling.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position.
 */
public class ListenerScrollView extends ScrollView {

    private OnScrollListener onScrollListener;

    public ListenerScrollView(Context context) {
        super(context);
    }

    public ListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        // A later call replaces the listener; null turns reporting off.
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new vertical scroll offset in pixels, 0 at the top.
        if (onScrollListener != null)
            onScrollListener.onScrollChanged(t);
    }

    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }
}
