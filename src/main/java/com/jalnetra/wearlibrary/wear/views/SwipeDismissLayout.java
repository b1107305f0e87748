/*
 * Follows a rightward swipe in two stages. onInterceptTouchEvent records the down point and takes
 * the gesture once a move runs right past the touch slop, more sideways than vertical, over no
 * child that can still scroll left. After that, onTouchEvent reports the rightward distance to the
 * progress listener. On a lift past a third of the width it calls the dismissed listener, and
 * otherwise it reports a cancel. The layout moves nothing itself.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layout that follows a swipe to the right and reports it: progress while swiping, dismissed
 * when released past a third of the width, cancelled otherwise. A swipe that a child can scroll
 * horizontally stays with the child.
 */
public class SwipeDismissLayout extends FrameLayout {

    /**
     * On a 320 px wide layout, a release past 105.6 px dismisses.
     */
    private static final float DISMISS_MIN_DRAG_WIDTH_RATIO = .33f;

    private OnDismissedListener dismissedListener;
    private OnSwipeProgressChangedListener progressListener;
    private int touchSlop;
    /**
     * Raw screen coordinates of the down event, and the current rightward distance, which is never
     * negative.
     */
    private float downX, downY, translate;
    private boolean swiping;

    public SwipeDismissLayout(Context context) {
        super(context);
        init();
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The slop is scaled to the screen density, so the same finger distance starts a swipe on
        // any screen.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setOnDismissedListener(OnDismissedListener listener) {
        this.dismissedListener = listener;
    }

    public void setOnSwipeProgressChangedListener(OnSwipeProgressChangedListener listener) {
        this.progressListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Each gesture starts unclaimed, with no distance.
                swiping = false;
                translate = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                // With a 16 px slop, a move of dx 20 and dy 10 claims the swipe; dx 20 with dy 25,
                // or any leftward move, does not. The child hit test uses view-relative
                // coordinates, while dx uses raw ones.
                if (!swiping && dx > touchSlop && Math.abs(ev.getRawY() - downY) < dx
                        && !canScroll(this, (int) ev.getX(), (int) ev.getY())) {
                    swiping = true;
                }
                break;
        }
        // Returning true takes the gesture from the child: the child receives ACTION_CANCEL and
        // the remaining events come to onTouchEvent.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps the rest of the gesture for this layout when it receives
                // the down itself.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (swiping) {
                    // Clamped at 0, so dragging back left of the start gives zero progress.
                    // Progress is translate over width, for example 80 px on 320 px is 0.25.
                    translate = Math.max(0, ev.getRawX() - downX);
                    if (progressListener != null)
                        progressListener.onSwipeProgressChanged(this, translate / getWidth(), translate);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Only a real lift can dismiss; ACTION_CANCEL reports a cancel however far the
                    // swipe went.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && translate > getWidth() * DISMISS_MIN_DRAG_WIDTH_RATIO) {
                        if (dismissedListener != null)
                            dismissedListener.onDismissed(this);
                    } else if (progressListener != null) {
                        progressListener.onSwipeCancelled(this);
                    }
                }
                return true;
        }
        // Other actions, such as a second pointer going down, get the FrameLayout default
        // handling.
        return super.onTouchEvent(ev);
    }

    /**
     * True if a view under (x, y), relative to group, can scroll its content to the left.
     */
    private boolean canScroll(ViewGroup group, int x, int y) {
        // Children are checked from last to first, so the topmost child is tested first, and the
        // first child that can scroll ends the search.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // Converts the point into the child's coordinates, allowing for the group's own
                // scroll.
                int cx = x + group.getScrollX() - child.getLeft();
                int cy = y + group.getScrollY() - child.getTop();
                // canScrollHorizontally(-1) is true while the content is not at its left edge, so
                // a rightward drag over it stays with that child.
                if (child.canScrollHorizontally(-1) || (child instanceof ViewGroup && canScroll((ViewGroup) child, cx, cy)))
                    return true;
            }
        }
        return false;
    }

    public interface OnDismissedListener {
        void onDismissed(SwipeDismissLayout layout);
    }

    public interface OnSwipeProgressChangedListener {
        void onSwipeProgressChanged(SwipeDismissLayout layout, float progress, float translate);

        void onSwipeCancelled(SwipeDismissLayout layout);
    }
}
