/*
 * Builds one action row of ActivityDrawer's menu and drives its states. Every set*Action call ends
 * in setAction0, which resets the row and installs a fresh click listener. Phone variants go
 * through setPhoneAction0, whose action switches the row to a disabled progress state and hands a
 * callback to the listener. That callback rebuilds the row with setPhoneAction0 before telling the
 * listener, so the row becomes tappable again. The click handler, the countdown listener and
 * cancelDelay share the isDelaying flag, and ActivityDrawer also calls cancelDelay whenever it
 * closes the menu.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

/**
 * One row of the action menu of ActivityDrawer: an icon in a bullet and a label. Each set*Action
 * call replaces the row's state and listener. Delayed actions first run a 2 s countdown that a
 * second tap cancels; phone actions show their progress text with a spinner until the phone
 * reports success, timeout or failure, and then return to their normal state.
 */
public class ActivityActionDrawerItem extends LinearLayout {

    private static final int DELAY_MS = 2000;

    private final ActivityDrawer drawer;
    private final ImageView iconView;
    private final ProgressBar progressView;
    private final DelayedConfirmationView confirmView;
    private final TextView textView;
    /**
     * True only between the first tap of a delayed action and the end, cancel or reset of its
     * countdown. The timer callback checks it, so a countdown cancelled in the meantime does not
     * run the action.
     */
    private boolean isDelaying;

    public ActivityActionDrawerItem(Context context, ActivityDrawer drawer) {
        super(context);
        this.drawer = drawer;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        AndroidHelper.setPaddingDp(this, 20, 6, 20, 6);

        // The bullet stacks three views of the same size, and only one is meant to show: the icon
        // normally, the spinner during phone work, and the countdown during a delay.
        FrameLayout bullet = new FrameLayout(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.action));
        bullet.setBackground(circle);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        AndroidHelper.setPaddingDp(iconView, 7, 7, 7, 7);
        bullet.addView(iconView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        bullet.addView(progressView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        confirmView = new DelayedConfirmationView(context);
        confirmView.setImageResource(R.drawable.action_cancel);
        confirmView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        confirmView.setVisibility(GONE);
        bullet.addView(confirmView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 36 dp converted to pixels; at density 2 the bullet is 72 by 72 px.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        addView(bullet, new LayoutParams(size, size));

        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.drawer_text));
        textView.setTextSize(16);
        AndroidHelper.setPaddingLeftDp(textView, 12);
        // Width 0 with weight 1 gives the label all the width left after the bullet and paddings.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setAction(int iconRes, int textRes, final OnActionListener listener) {
        setAction0(iconRes, textRes, false, new Runnable() {
            @Override
            public void run() {
                // The menu closes before the listener runs, so the action's result appears over
                // the content rather than under the menu.
                drawer.closeActionMenu();
                listener.onClick();
            }
        }, listener);
    }

    public void setDisabledAction(int iconRes, int textRes) {
        // A null action makes the row disabled, at 40% alpha and without a click listener.
        setAction0(iconRes, textRes, false, null, null);
    }

    public void setPhoneAction(int iconRes, int textRes, int progressTextRes, OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, textRes, progressTextRes, false, false, listener);
    }

    public void setDelayedPhoneAction(int iconRes, int textRes, int progressTextRes, OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, textRes, progressTextRes, true, false, listener);
    }

    /**
     * Like setDelayedPhoneAction, and success is shown with the confirmation animation before the
     * listener hears of it.
     */
    public void setDelayedConfirmPhoneAction(int iconRes, int textRes, int progressTextRes, OnPhoneActionListener listener) {
        setPhoneAction0(iconRes, textRes, progressTextRes, true, true, listener);
    }

    /**
     * Opens the menu and taps this row, countdown included.
     */
    public void click() {
        drawer.openActionMenu();
        performClick();
    }

    private void setPhoneAction0(final int iconRes, final int textRes, final int progressTextRes, final boolean delayed, final boolean confirm, final OnPhoneActionListener listener) {
        // This runnable runs either at once or when the countdown finishes, depending on delayed
        // and onInterceptDelay.
        setAction0(iconRes, textRes, delayed, new Runnable() {
            @Override
            public void run() {
                // Progress state: spinner and progress text, no taps until the phone answers.
                setAction0(iconRes, progressTextRes, false, null, null);
                // setAction0 with a null action dimmed the row to 0.4; this brings it back to full
                // opacity, so the progress state does not look disabled.
                setAlpha(1f);
                iconView.setVisibility(INVISIBLE);
                progressView.setVisibility(VISIBLE);
                listener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    public void onSuccess() {
                        // Each outcome first checks isAlive, so a phone reply that arrives after
                        // the activity is destroyed touches neither the views nor the listener.
                        if (isAlive()) {
                            // The row is restored before the listener is told, so a set*Action
                            // call made inside the listener replaces the restored state instead of
                            // being overwritten by it.
                            restore();
                            drawer.closeActionMenu();
                            if (confirm) {
                                // With confirm, listener.onSuccess waits for the animation's end
                                // runnable instead of running at once.
                                ConfirmAnimation.showSuccess(getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess();
                                    }
                                });
                            } else {
                                listener.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        if (isAlive()) {
                            restore();
                            Toast.makeText(getContext(), R.string.action_timeout, Toast.LENGTH_SHORT).show();
                            listener.onTimeout();
                        }
                    }

                    @Override
                    public void onFail(String reason) {
                        if (isAlive()) {
                            restore();
                            // A null or empty reason falls back to the R.string.failed format
                            // filled with this row's normal label, not the progress text.
                            Toast.makeText(getContext(), reason != null && reason.length() > 0 ? reason : getResources().getString(R.string.failed, getResources().getString(textRes)), Toast.LENGTH_SHORT).show();
                            listener.onFail(reason);
                        }
                    }

                    private void restore() {
                        // Rebuilds the row with the original arguments, including delayed and
                        // confirm; setAction0 then resets the icon, spinner and text.
                        setPhoneAction0(iconRes, textRes, progressTextRes, delayed, confirm, listener);
                    }
                });
            }
        }, listener);
    }

    /**
     * Callbacks that arrive after the activity is gone change nothing.
     */
    private boolean isAlive() {
        // A context that is not an Activity always counts as alive.
        return !(getContext() instanceof Activity) || !((Activity) getContext()).isDestroyed();
    }

    private void setAction0(int iconRes, int textRes, final boolean delayed, final Runnable action, final Object listener) {
        // Runs first so a countdown left from the previous action is reset before the row changes.
        // It also makes the icon visible, which the progress state then hides again.
        cancelDelay();
        iconView.setImageResource(iconRes);
        iconView.setVisibility(VISIBLE);
        progressView.setVisibility(GONE);
        textView.setText(textRes);
        // The row is enabled only when it has an action.
        setEnabled(action != null);
        setAlpha(action != null ? 1f : 0.4f);
        if (action == null) {
            setOnClickListener(null);
            setClickable(false);
            return;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onInterceptDelay is asked on every tap, even for an action that has no delay.
                // listener is the object passed by setAction or setPhoneAction0, so it matches one
                // of the two casts.
                boolean intercept = listener instanceof OnActionListener ? ((OnActionListener) listener).onInterceptDelay()
                        : ((OnPhoneActionListener) listener).onInterceptDelay();
                // There are three cases: no delay or an intercepted tap runs at once, a tap during
                // a countdown cancels it, and otherwise the countdown starts.
                if (!delayed || intercept) {
                    action.run();
                } else if (isDelaying) {
                    cancelDelay();
                } else {
                    isDelaying = true;
                    confirmView.setVisibility(VISIBLE);
                    iconView.setVisibility(INVISIBLE);
                    confirmView.setTotalTimeMs(DELAY_MS);
                    confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                        @Override
                        public void onTimerFinished(View view) {
                            // Only a countdown still marked as running, in a live activity, runs
                            // the action.
                            if (isDelaying && isAlive()) {
                                isDelaying = false;
                                // The icon stays hidden here. A plain action brings it back
                                // through closeActionMenu, which calls cancelDelay on each row; a
                                // phone action brings it back through setAction0.
                                confirmView.setVisibility(GONE);
                                action.run();
                            }
                        }

                        @Override
                        public void onTimerSelected(View view) {
                            // Tapping the countdown view itself also cancels it.
                            cancelDelay();
                        }
                    });
                    confirmView.start();
                }
            }
        });
    }

    /**
     * Read by ActivityDrawer to copy the first row's icon into the peek handle.
     */
    android.graphics.drawable.Drawable getIcon() {
        return iconView.getDrawable();
    }

    /**
     * Can be called with no countdown running; it then only resets the icon and countdown
     * visibility.
     */
    void cancelDelay() {
        if (isDelaying) {
            isDelaying = false;
            confirmView.reset();
        }
        confirmView.setVisibility(GONE);
        iconView.setVisibility(VISIBLE);
    }

    public interface OnActionListener {
        /**
         * True runs a delayed action at once, without its countdown.
         */
        boolean onInterceptDelay();

        void onClick();
    }

    /**
     * onExecute starts the phone work and reports through the given callback. The listener's own
     * onSuccess, onTimeout and onFail run after the row has been restored.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        boolean onInterceptDelay();

        void onExecute(PhoneActions.PhoneActionCallback callback);
    }
}
