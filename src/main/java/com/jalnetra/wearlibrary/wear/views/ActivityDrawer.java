/*
 * Stacks three layers in one FrameLayout: the content frame, a bottom handle, and a full-size
 * scrolling menu of ActivityActionDrawerItem rows. They are added in that order, so the menu
 * covers the other two. refreshPeek recomputes the handle after changes to the actions, menu
 * visibility, peek flag or ambient state, so any new state change needs to call it. Ambient and
 * activity-result events are passed to the content view when it implements the matching type.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;

/**
 * Holds the activity's content and an action menu on top of it. While the menu has actions, a
 * handle at the bottom edge opens it; peekActionMenu shows the first action's icon in the handle.
 * In ambient mode the handle and the menu are hidden and the content is told.
 */
public class ActivityDrawer extends FrameLayout implements AmbientView {

    private FrameLayout contentFrame;
    private View contentView;
    private LinearLayout peekView;
    private ImageView peekIcon;
    private TextView peekDots;
    private ScrollView menuView;
    private LinearLayout menuList;
    private boolean isAmbient;
    private boolean peek;

    public ActivityDrawer(Context context) {
        super(context);
        init();
    }

    public ActivityDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActivityDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The order of the addView calls sets the drawing order: content at the bottom, then the
     * handle, then the menu.
     */
    private void init() {
        contentFrame = new FrameLayout(getContext());
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        peekView = new LinearLayout(getContext());
        peekView.setGravity(Gravity.CENTER);
        peekView.setBackgroundColor(getResources().getColor(R.color.drawer_background));
        peekIcon = new ImageView(getContext());
        peekView.addView(peekIcon, new LinearLayout.LayoutParams((int) (24 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT));
        peekDots = new TextView(getContext());
        peekDots.setText("\u2022\u2022\u2022");
        peekDots.setTextColor(getResources().getColor(R.color.drawer_text));
        peekView.addView(peekDots);
        peekView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActionMenu();
            }
        });
        // The handle is 30 dp high and pinned to the bottom edge; at density 1.5 that is 45 px.
        addView(peekView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (30 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));

        menuView = new ScrollView(getContext());
        menuView.setBackgroundColor(getResources().getColor(R.color.drawer_background));
        menuList = new LinearLayout(getContext());
        menuList.setOrientation(LinearLayout.VERTICAL);
        // The list is padded 30 dp at the top and 40 dp at the bottom.
        AndroidHelper.setPaddingDp(menuList, 0, 30, 0, 40);
        menuView.addView(menuList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The menu starts hidden. With no actions yet, refreshPeek hides the handle too.
        menuView.setVisibility(GONE);
        refreshPeek();
    }

    /**
     * contentView keeps the reference that the ambient and activity-result calls forward to.
     */
    public void setContentView(View view) {
        contentView = view;
        contentFrame.removeAllViews();
        contentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ActivityActionDrawerItem addAction() {
        ActivityActionDrawerItem item = new ActivityActionDrawerItem(getContext(), this);
        menuList.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Refreshing here makes the handle appear with the first action added.
        refreshPeek();
        return item;
    }

    public void clearActions() {
        menuList.removeAllViews();
        // With no rows left, closeActionMenu hides both the menu and the handle.
        closeActionMenu();
    }

    /**
     * The handle then shows the first action's icon instead of the dots.
     */
    public void peekActionMenu() {
        peek = true;
        refreshPeek();
    }

    public void openActionMenu() {
        // Opening the menu does nothing without actions or in ambient mode.
        if (menuList.getChildCount() > 0 && !isAmbient) {
            // The menu scrolls back to the top, so each opening starts at the first action.
            menuView.scrollTo(0, 0);
            menuView.setVisibility(VISIBLE);
            refreshPeek();
        }
    }

    public void closeActionMenu() {
        // Every row's countdown is cancelled when the menu closes, so none keeps running behind
        // the hidden menu. The cast holds because only addAction adds to menuList.
        for (int i = 0; i < menuList.getChildCount(); i++) {
            ((ActivityActionDrawerItem) menuList.getChildAt(i)).cancelDelay();
        }
        menuView.setVisibility(GONE);
        refreshPeek();
    }

    public boolean isActionMenuOpen() {
        return menuView.getVisibility() == VISIBLE;
    }

    private void refreshPeek() {
        boolean hasActions = menuList.getChildCount() > 0;
        // The handle shows only with actions, outside ambient mode, and while the menu is closed.
        peekView.setVisibility(hasActions && !isAmbient && !isActionMenuOpen() ? VISIBLE : GONE);
        // The icon is copied at refresh time. A later icon change on the first row shows only
        // after the next refresh.
        if (hasActions && peek) {
            ActivityActionDrawerItem first = (ActivityActionDrawerItem) menuList.getChildAt(0);
            peekIcon.setImageDrawable(first.getIcon());
        }
        peekIcon.setVisibility(peek ? VISIBLE : GONE);
        peekDots.setVisibility(peek ? GONE : VISIBLE);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        isAmbient = true;
        // closeActionMenu runs after isAmbient is set, so its refreshPeek also hides the handle.
        closeActionMenu();
        if (contentView instanceof AmbientView)
            ((AmbientView) contentView).onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        isAmbient = false;
        // This brings the handle back; the menu stays closed.
        refreshPeek();
        if (contentView instanceof AmbientView)
            ((AmbientView) contentView).onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        if (contentView instanceof AmbientView)
            ((AmbientView) contentView).onUpdateAmbient();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only content that is a WearLinearLayout receives activity results.
        if (contentView instanceof WearLinearLayout)
            ((WearLinearLayout) contentView).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops countdowns that would otherwise run an action after the activity is gone.
     */
    public void onActivityDestroy() {
        closeActionMenu();
    }
}
