package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.wear.util.WatchLayout;

/**
 * LinearLayout that knows the watch screen: round or square, full size and the part above a
 * round screen's chin. Subclasses adapt themselves in onApplyWatchLayout, which runs after
 * construction and whenever the window reports its shape.
 */
public class WearLinearLayout extends LinearLayout {

    public WearLinearLayout(Context context) {
        super(context);
        WatchLayout.register(this);
    }

    public WearLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        WatchLayout.register(this);
    }

    public WearLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WatchLayout.register(this);
    }

    public void applyWatchLayout() {
        onApplyWatchLayout();
    }

    protected void onApplyWatchLayout() {
    }

    public boolean isRoundWatch() {
        return WatchLayout.isRoundWatch;
    }

    public int getFullWatchScreenWidth() {
        return WatchLayout.screenWidth > 0 ? WatchLayout.screenWidth : getResources().getDisplayMetrics().widthPixels;
    }

    public int getFullWatchScreenHeight() {
        return WatchLayout.screenHeight > 0 ? WatchLayout.screenHeight : getResources().getDisplayMetrics().heightPixels;
    }

    public int getVisibleWatchScreenHeight() {
        return getFullWatchScreenHeight() - WatchLayout.chinHeight;
    }

    /**
     * Activity results reach the layouts through WearActivityBase and ActivityDrawer.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
