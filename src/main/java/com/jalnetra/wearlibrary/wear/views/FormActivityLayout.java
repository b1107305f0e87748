/*
 * Lays out form rows in a scroll view and can scroll a chosen row to the top. appendView adds rows
 * to an inner vertical container and may mark one as the focus row. scrollToView waits for layout,
 * grows the container's bottom padding for that row so there is room beneath it, then scrolls.
 * onApplyWatchLayout sets the round or square insets, and the ambient callbacks swap the
 * background and text colours through a recursive walk.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

/**
 * Scrolling form of FormViews, one under the other, with round-screen insets. Views appended with
 * focus get room below them, so show() can bring them to the top even at the end of the form.
 * In ambient mode the background turns black and all text the ambient colour.
 */
public class FormActivityLayout extends WearLinearLayout implements AmbientView {

    private ListenerScrollView scrollView;
    private LinearLayout container;
    private View focusView;

    public FormActivityLayout(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        scrollView = new ListenerScrollView(context);
        scrollView.setFillViewport(true);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        scrollView.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Applies the insets straight away for the shape isRoundWatch reports now.
        onApplyWatchLayout();
    }

    public void appendView(FormView view) {
        appendView(view, false);
    }

    public void appendView(FormView view, boolean focus) {
        container.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only the last row appended with focus is kept; earlier ones lose the extra bottom room.
        if (focus)
            focusView = view;
    }

    public void clearViews() {
        container.removeAllViews();
        focusView = null;
    }

    public ActivityDrawer getDrawer() {
        return ((WearActivityBase) getContext()).getDrawer();
    }

    /**
     * Scrolls view to the top once the form is laid out.
     */
    void scrollToView(final View view) {
        // Posting defers the work until the rows have been measured, so getHeight and getTop are
        // valid.
        post(new Runnable() {
            @Override
            public void run() {
                if (view == focusView) {
                    // below is the height from the row's top to the end of the last row. Example:
                    // container 900 px, bottom padding 80 and row top 700 give 120. With a 400 px
                    // scroll view the padding becomes max(80, 280) = 280, so the content ends at
                    // 1100, the largest scroll is 700, and the row can reach the top.
                    int below = container.getHeight() - container.getPaddingBottom() - view.getTop();
                    AndroidHelper.setPaddingBottom(container, Math.max(bottomPadding(), scrollView.getHeight() - below));
                }
                // A second post lets the new padding take effect in layout before the scroll
                // position is computed.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Half of the top padding is left visible above the row.
                        scrollView.scrollTo(0, view.getTop() - container.getPaddingTop() / 2);
                    }
                });
            }
        });
    }

    private int bottomPadding() {
        // Bottom room is 50 dp on round screens and 40 dp on square ones, converted to pixels.
        return (int) ((isRoundWatch() ? 50 : 40) * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        float side = isRoundWatch() ? 24 : 10;
        // The sides and top get 24 dp on round screens and 10 dp on square ones; the bottom is set
        // next, in pixels.
        AndroidHelper.setPaddingDp(container, side, isRoundWatch() ? 24 : 10, side, 0);
        AndroidHelper.setPaddingBottom(container, bottomPadding());
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
        setAmbient(container, true);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(Color.WHITE);
        setAmbient(container, false);
    }

    @Override
    public void onUpdateAmbient() {
    }

    /**
     * Text colours are kept in each TextView's tag while ambient.
     */
    private void setAmbient(View view, boolean ambient) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // The tag check keeps a second ambient entry from saving the ambient colour over the
            // original.
            if (ambient && tv.getTag(R.id.formAmbientColor) == null) {
                tv.setTag(R.id.formAmbientColor, tv.getTextColors());
                tv.setTextColor(getResources().getColor(R.color.text_ambient));
            } else if (!ambient && tv.getTag(R.id.formAmbientColor) != null) {
                tv.setTextColor((ColorStateList) tv.getTag(R.id.formAmbientColor));
                tv.setTag(R.id.formAmbientColor, null);
            }
        } else if (view instanceof ViewGroup) {
            // Recurses through every nested group, so text inside custom rows is recoloured too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                setAmbient(((ViewGroup) view).getChildAt(i), ambient);
        }
    }
}
