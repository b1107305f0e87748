/*
 * Reports each change of the vertical scroll offset to one settable listener, after ScrollView has
 * handled the change.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position to a listener.
 */
public class ListenerScrollView extends ScrollView
{
    public interface OnScrollListener
    {
        void onScrollChanged(int scrollY);
    }

    /**
     * Only one listener at a time: setting another replaces it, and null stops the reports.
     */
    private OnScrollListener onScrollListener;

    public ListenerScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new top offset in pixels; the horizontal and old offsets are not passed on.
        if (onScrollListener != null)
            onScrollListener.onScrollChanged(t);
    }
}
