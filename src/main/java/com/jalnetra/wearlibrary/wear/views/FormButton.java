/*
 * Builds a form button row whose click handling is rebuilt by each setAction0 call. Without a
 * delay text, or when the listener intercepts, a tap calls the listener at once. Otherwise the
 * first tap swaps the label to the delay text, clears the icon and starts a
 * DelayedConfirmationView countdown. A second tap on the button or a tap on the countdown ends it
 * through cancelDelay. The isDelaying flag and the iconRes field let cancelDelay restore the
 * button from any state.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;

/**
 * Form row with a round action button and its label below. With a delay text, a tap first runs a
 * 2 s countdown showing that text; tapping again cancels it.
 */
public class FormButton extends FormView {

    private static final int DELAY_MS = 2000;

    private final ImageView buttonView;
    private final DelayedConfirmationView confirmView;
    private final TextView textView;
    private boolean isDelaying;
    /**
     * Kept because the countdown clears the button image and cancelDelay needs the icon to put
     * back.
     */
    private int iconRes;

    public FormButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The button is 52 dp with a quarter of that as padding on each side. At density 2 it is
        // 104 px with 26 px padding, leaving 52 px for the icon.
        int size = (int) (52 * getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(context);
        addView(frame, size, size);
        buttonView = new ImageView(context);
        buttonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        buttonView.setPadding(size / 4, size / 4, size / 4, size / 4);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(getResources().getColor(R.color.action));
        buttonView.setBackground(circle);
        frame.addView(buttonView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        confirmView = new DelayedConfirmationView(context);
        confirmView.setImageResource(R.drawable.action_cancel);
        confirmView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        confirmView.setVisibility(GONE);
        frame.addView(confirmView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.text_dark));
        addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The confirm button: a check icon; delayText may be null for no countdown.
     */
    public void setOkAction(String text, String delayText, OnActionListener listener) {
        setAction0(R.drawable.action_check, text, delayText, listener);
    }

    public void setAction(int iconRes, int textRes, OnActionListener listener) {
        setAction0(iconRes, getResources().getString(textRes), null, listener);
    }

    public void setDisabledAction(int iconRes, int textRes) {
        setAction0(iconRes, getResources().getString(textRes), null, null);
    }

    private void setAction0(int iconRes, final String text, final String delayText, final OnActionListener listener) {
        // Stored before cancelDelay, which reads it to reset the image.
        this.iconRes = iconRes;
        // Resets a countdown started under the previous action before the new one is installed.
        cancelDelay(text);
        textView.setText(text);
        // Only the round button is disabled and dimmed; the label stays at full opacity.
        buttonView.setEnabled(listener != null);
        buttonView.setAlpha(listener != null ? 1f : 0.4f);
        if (listener == null) {
            buttonView.setOnClickListener(null);
            buttonView.setClickable(false);
            return;
        }
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thanks to short-circuiting, onInterceptDelay is asked only when a delay text
                // exists.
                if (delayText == null || listener.onInterceptDelay()) {
                    listener.onClick();
                } else if (isDelaying) {
                    cancelDelay(text);
                } else {
                    isDelaying = true;
                    textView.setText(delayText);
                    buttonView.setImageDrawable(null);
                    confirmView.setVisibility(VISIBLE);
                    confirmView.setTotalTimeMs(DELAY_MS);
                    confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                        @Override
                        public void onTimerFinished(View view) {
                            // A finish that arrives after a cancel is dropped.
                            if (isDelaying) {
                                // The button is restored before the listener runs, so a setAction
                                // call made inside the listener is not undone.
                                cancelDelay(text);
                                listener.onClick();
                            }
                        }

                        @Override
                        public void onTimerSelected(View view) {
                            cancelDelay(text);
                        }
                    });
                    confirmView.start();
                }
            }
        };
        buttonView.setOnClickListener(click);
    }

    /**
     * text is the action's normal label, restored in place of the delay text.
     */
    private void cancelDelay(String text) {
        if (isDelaying) {
            isDelaying = false;
            confirmView.reset();
        }
        confirmView.setVisibility(GONE);
        buttonView.setImageResource(iconRes);
        textView.setText(text);
    }

    public interface OnActionListener {
        void onClick();

        /**
         * True runs the action at once, without its countdown.
         */
        boolean onInterceptDelay();
    }
}
