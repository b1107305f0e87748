/*
 * A list preference for vibration that offers fixed choices from resources plus a "record" choice.
 * Choosing "record" opens a dialog where the user taps out a pattern. The touch listener turns
 * press and release times into durations and, 3 seconds after the last release, reports them so
 * the dialog plays the pattern back and enables OK. OK stores the pattern as a comma-separated
 * string in place of "record". When the host is a SettingsActivityBase, that activity hears about
 * each stored value and may intercept the dialog's commit.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.activities.SettingsActivityBase;

import java.util.ArrayList;
import java.util.List;

public class VibrationPreference extends ListPreference {
    public VibrationPreference(Context context) {
        super(context);
        init();
    }

    public VibrationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VibrationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this, so every instance uses the same entries and values and
     * defaults to "default".
     */
    private void init() {
        setEntryValues(R.array.pref_vibrate_values);
        setEntries(R.array.pref_vibrate_entries);
        setDefaultValue("default");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass call, which commits the chosen entry, is skipped only when OK was pressed
        // and a SettingsActivityBase host returns true for this key; a cancel always passes
        // through.
        if (!positiveResult || !(getContext() instanceof SettingsActivityBase) ||
                !((SettingsActivityBase)getContext()).onInterceptChangePreference(getKey())) {
            super.onDialogClosed(positiveResult);
        }
    }


    @Override
    public void setValue(String value) {
        // "record" itself is never stored; only a recorded pattern string is stored, once the user
        // presses OK. A non-Activity context or a cancel stores nothing.
        if ("record".equals(value)) {
            if (getContext() instanceof Activity) {
                new VibrationPatternDialog() {
                    @Override
                    protected void onPatternSelected(String value) {
                        setSuperValue(value);
                    }
                }.show((Activity)getContext());
            }
        } else {
            setSuperValue(value);
        }
    }

    /**
     * Stores the value first, then notifies a SettingsActivityBase host.
     */
    private void setSuperValue(String value) {
        super.setValue(value);
        if (getContext() instanceof SettingsActivityBase) {
            ((SettingsActivityBase)getContext()).onVibrationSettingChanged(value);
        }
    }

    /**
     * Builds the recording dialog and shows it under the tag "pattern". The caller overrides
     * onPatternSelected to receive the result.
     */
    private static class VibrationPatternDialog
    {
        public void show(final Activity activity) {
            new InPlaceDialogFragment.Content() {
                // Holds the last finished recording. OK stays disabled until one exists, so
                // toPatternString never receives null.
                private long[] pattern;
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_record_vibrate, null);

                    final ImageView iv = (ImageView)dialogView.findViewById(R.id.vibratePatternImageView);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.tap_to_record);
                    builder.setView(dialogView);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            onPatternSelected(toPatternString(pattern));
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Nothing has been recorded when the dialog first shows, so OK starts
                            // disabled.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    });
                    dialogView.setOnTouchListener(new VibrationPatternTouchListener(activity) {
                        @Override
                        protected void onPatternRecorded(long[] value) {
                            pattern = value;
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            // Plays the recording back once; -1 means no repeat.
                            vibrator.vibrate(value, -1);
                        }

                        @Override
                        protected void onVibrateChanged(boolean vibrate) {
                            // Every press or release starts or extends a recording, so OK is held
                            // off until that recording finishes.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            iv.setImageResource(vibrate ? R.drawable.vibrate_on : R.drawable.vibrate_off);
                        }
                    });
                    return dialog;
                }
            }.show(activity.getFragmentManager(), "pattern");
        }

        protected void onPatternSelected(String value) {
        }

        /**
         * Example: {0, 200, 300, 300} becomes "0,200,300,300".
         */
        private static String toPatternString(long[] pattern) {
            String res = "";
            for (int i = 0; i < pattern.length; i++) {
                if (res.length() > 0) {
                    res += ",";
                }
                res += pattern[i];
            }
            return res;
        }

        /**
         * Records the time between successive press and release changes in the order
         * Vibrator.vibrate(long[], int) expects: an initial delay of 0, then alternating on and
         * off lengths. Example: a press at 1000 ms, a release at 1200, a press at 1500 and a
         * release at 1800 record {0, 200, 300, 300}.
         */
        private static class VibrationPatternTouchListener implements View.OnTouchListener
        {
            protected Vibrator vibrator;
            /**
             * 0 means no change has been seen yet in the current recording, which makes the first
             * entry 0.
             */
            private long lastTime;
            private List<Long> patternTimes = new ArrayList<>();
            private boolean vibrate;
            /**
             * The Handler is bound to the thread that builds the listener (the UI thread in
             * onCreateDialog), so finishRunnable runs there.
             */
            private Handler handler = new Handler();
            private Runnable finishRunnable;

            public VibrationPatternTouchListener(Context context) {
                vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                finishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Copies the durations, reports them, then clears the list and lastTime so
                        // the next touch starts a fresh recording.
                        long[] p = new long[patternTimes.size()];
                        for (int i = 0; i < p.length; i++) {
                            p[i] = patternTimes.get(i);
                        }

                        onPatternRecorded(p);
                        patternTimes.clear();
                        lastTime = 0;
                    }
                };
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    setVibrating(true);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                        motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setVibrating(false);
                }
                // Consuming every event keeps the rest of the gesture, including UP, coming to
                // this listener.
                return true;
            }

            private void setVibrating(boolean vibrate) {
                // Repeated events for the same state, such as CANCEL after UP, are ignored so no
                // zero-length entries are added.
                if (this.vibrate != vibrate) {
                    this.vibrate = vibrate;

                    onVibrateChanged(vibrate);

                    long time = System.currentTimeMillis();
                    patternTimes.add(lastTime != 0 ? (time - lastTime) : 0);
                    lastTime = time;

                    if (vibrate) {
                        // Runs for 100000 ms, which in effect lasts until the release calls
                        // cancel.
                        vibrator.vibrate(100000);
                    } else {
                        vibrator.cancel();
                    }

                    // Each change cancels the pending finish, and only a release schedules it
                    // again, so a recording ends 3000 ms after the last release.
                    handler.removeCallbacks(finishRunnable);
                    if (!vibrate) {
                        handler.postDelayed(finishRunnable, 3000);
                    }
                }
            }

            protected void onVibrateChanged(boolean vibrate) {
            }

            protected void onPatternRecorded(long[] value) {
            }
        }
    }
}
