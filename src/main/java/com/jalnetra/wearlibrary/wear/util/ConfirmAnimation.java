/*
 * show packs the icon resource and an optional message into an Intent for AnimationActivity, which
 * builds its layout in code, animates the icon and finishes itself after DURATION. The after
 * runnable is timed separately on the main looper from the moment the activity is requested, not
 * from when the screen appears or closes. Because of that, it may run slightly before the screen
 * is gone.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;

/**
 * Shows a short full screen confirmation (success, or opened on the phone) over whatever is on the
 * watch. Works from activities and services. The optional runnable runs on the main thread once
 * the animation is over.
 */
public class ConfirmAnimation {

    /**
     * Milliseconds for the whole screen; the icon's grow-in takes a third of it, 500 ms.
     */
    public static final long DURATION = 1500;

    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    public static void showSuccess(Context context) {
        show(context, R.drawable.confirm_success, null, null);
    }

    public static void showSuccess(Context context, Runnable after) {
        show(context, R.drawable.confirm_success, null, after);
    }

    /**
     * The string resource is resolved here, so the activity only receives finished text.
     */
    public static void showOpenOnPhone(Context context, int msgStringRes) {
        show(context, R.drawable.confirm_open_on_phone, context.getString(msgStringRes), null);
    }

    public static void showOpenOnPhone(Context context, Runnable after) {
        show(context, R.drawable.confirm_open_on_phone, context.getString(R.string.confirm_open_on_phone), after);
    }

    private static void show(Context context, int icon, String message, Runnable after) {
        Intent intent = new Intent(context, AnimationActivity.class);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Starting an activity from a Context outside an activity, such as a service, needs a new
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (after != null) {
            new Handler(Looper.getMainLooper()).postDelayed(after, DURATION);
        }
    }

    /**
     * The confirmation screen: the icon grows in, the message below it, and it closes itself.
     */
    public static class AnimationActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(Color.BLACK);

            ImageView icon = new ImageView(this);
            // A missing icon extra falls back to the success icon.
            icon.setImageResource(getIntent().getIntExtra(EXTRA_ICON, R.drawable.confirm_success));
            int size = (int) (80 * getResources().getDisplayMetrics().density);
            layout.addView(icon, new LinearLayout.LayoutParams(size, size));

            // showSuccess passes a null message, so the success screen shows the icon alone.
            String message = getIntent().getStringExtra(EXTRA_MESSAGE);
            if (message != null) {
                TextView text = new TextView(this);
                text.setText(message);
                text.setTextColor(Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                text.setGravity(Gravity.CENTER);
                layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            setContentView(layout);

            // Starts at 30% size, so the icon grows from 0.3 to 1 in 500 ms with the default
            // DURATION.
            icon.setScaleX(0.3f);
            icon.setScaleY(0.3f);
            icon.animate().scaleX(1).scaleY(1).setDuration(DURATION / 3);
            // Closes at the same 1500 ms as the after runnable in show, but each timer starts
            // separately.
            layout.postDelayed(this::finish, DURATION);
        }
    }
}
