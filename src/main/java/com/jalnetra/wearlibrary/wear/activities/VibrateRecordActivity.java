/*
 * Records a vibration pattern from presses on an image, replays it, and returns it as text.
 * VibrationPatternTouchListener vibrates while the image is pressed and logs the time since the
 * previous press or release. After 3 seconds without a press or release, it hands the intervals to
 * onPatternRecorded. The activity replays the pattern and enables the save button. Save returns
 * the pattern as a comma-separated string in EXTRA_PATTERN only for the full version; otherwise it
 * points the user to the phone shop. canSave tracks whether the button is enabled, so a new
 * recording disables it again.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.views.FormActivityLayout;
import com.jalnetra.wearlibrary.wear.views.FormButton;
import com.jalnetra.wearlibrary.wear.views.FormImageView;
import com.jalnetra.wearlibrary.wear.views.FormTitleView;

import java.util.ArrayList;
import java.util.List;

public class VibrateRecordActivity extends WearActivityBase {

    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";

    /**
     * True only while the save button offers the last recorded pattern.
     */
    private boolean canSave;

    public static void show(Activity parent, int requestCode) {
        Intent i = new Intent(parent, VibrateRecordActivity.class);
        parent.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FormActivityLayout fal = new FormActivityLayout(this);
        setContentView(fal);

        FormTitleView textView = new FormTitleView(this);
        textView.setTitle(getString(R.string.vibrate_tap_to_record));
        fal.appendView(textView);

        final FormImageView imageView = new FormImageView(this);
        imageView.setImage(R.drawable.vibrate_off, 80, 0);
        fal.appendView(imageView);

        final FormButton button = new FormButton(this);
        button.setDisabledAction(R.drawable.action_check, R.string.vibrate_save);
        canSave = false;
        fal.appendView(button);

        imageView.setOnTouchListener(new VibrationPatternTouchListener(this) {
            @Override
            protected void onVibrateChanged(boolean vibrating) {
                // Any new press or release makes the recorded pattern out of date, so save is
                // disabled until the next pattern finishes.
                if (canSave) {
                    button.setDisabledAction(R.drawable.action_check, R.string.vibrate_save);
                    canSave = false;
                }
                imageView.setImage(vibrating ? R.drawable.vibrate_on : R.drawable.vibrate_off, 80, 0);
            }

            @Override
            protected void onPatternRecorded(final long[] pattern) {
                // Runs 3 seconds after the last release from a Handler, by which time the activity
                // may already be gone.
                if (!isDestroyed()) {
                    // Repeat index -1 plays the pattern once. The list alternates off and on
                    // durations starting with a 0 delay, which is the layout Vibrator expects.
                    vibrator.vibrate(pattern, -1);
                    button.setAction(R.drawable.action_check, R.string.vibrate_save, new FormButton.OnActionListener() {
                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onClick() {
                            if (!LicenseState.isFullVersion(VibrateRecordActivity.this)) {
                                ConfirmAnimation.showOpenOnPhone(VibrateRecordActivity.this, R.string.unlock_full_version);
                                PhoneIntents.openCompanionAppShop(VibrateRecordActivity.this, "vibrate_setting");
                            } else {
                                final Intent i = new Intent();
                                i.putExtra(EXTRA_PATTERN, toPatternString(pattern));
                                setResult(RESULT_OK, i);
                                finish();
                            }
                        }
                    });
                    canSave = true;
                }
            }
        });
    }

    /**
     * Joins the values with commas and no spaces; [0, 300, 500, 100] becomes "0,300,500,100", and
     * an empty array gives "".
     */
    private static String toPatternString(long[] pattern) {
        String res = "";
        for (int i = 0; i < pattern.length; i++) {
            if (res.length() > 0) res += ",";
            res += pattern[i];
        }
        return res;
    }

    private static class VibrationPatternTouchListener implements View.OnTouchListener {

        /**
         * Current pressed state; only changes of this state are recorded, so repeated DOWN or UP
         * events add nothing.
         */
        private boolean vibrate;
        private List<Long> patternTimes = new ArrayList<>();
        private long lastTime;
        private Handler handler = new Handler();
        private Runnable finishRunnable;
        protected Vibrator vibrator;

        public VibrationPatternTouchListener(Context context) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Copies the intervals into an array, hands them on, then clears the list and lastTime
            // so the next recording starts with a 0 entry.
            finishRunnable = new Runnable() {
                @Override
                public void run() {
                    long [] pattern = new long[patternTimes.size()];
                    for (int i = 0; i < pattern.length; i++) {
                        pattern[i] = patternTimes.get(i);
                    }
                    onPatternRecorded(pattern);
                    patternTimes.clear();
                    lastTime = 0;
                }
            };
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Move events are ignored. Returning true claims the gesture so that the UP or CANCEL
            // event also reaches this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setVibrating(true);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                setVibrating(false);
            }
            return true;
        }

        private void setVibrating(boolean vibrate) {
            if (this.vibrate != vibrate) {
                this.vibrate = vibrate;
                onVibrateChanged(vibrate);

                long time = System.currentTimeMillis();
                // The first change records 0, and each later one records the time since the
                // previous change. Pressing at 1000 ms, releasing at 1300, pressing at 1800 and
                // releasing at 1900 gives [0, 300, 500, 100].
                patternTimes.add(lastTime != 0 ? time - lastTime : 0);
                lastTime = time;

                if (vibrate) {
                    // Vibrates for 100 seconds, so in practice it runs until the release cancels
                    // it.
                    vibrator.vibrate(100000);
                } else {
                    vibrator.cancel();
                }

                // Every change cancels the pending finish, and only a release posts it again, so
                // pressing within 3 seconds extends the same pattern.
                handler.removeCallbacks(finishRunnable);
                if (!vibrate) {
                    // pattern is finished after 3 seconds without touch
                    handler.postDelayed(finishRunnable, 3000);
                }
            }
        }

        /**
         * Hook called on each press or release with the new state, before the interval is logged.
         */
        protected void onVibrateChanged(boolean vibrating) {
        };

        protected void onPatternRecorded(long[] pattern) {
        }
    }
}
