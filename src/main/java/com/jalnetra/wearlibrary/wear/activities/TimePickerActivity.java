/*
 * Runs a two-step watch time picker started for a result with a GregorianCalendar and an optional
 * bullet colour. TimePickerLayout shows twelve hour bullets on a ring around a centre toggle that
 * switches between the two halves of the day. Tapping an hour switches to twelve minute bullets in
 * 5-minute steps, with the chosen hour in the centre. Tapping a minute shows the picked time full
 * screen for one second, then calls onTimePicked. The activity overrides onTimePicked to return
 * the input date's year, month and day with the new hour and minute. The hour, minute, am and
 * showHours fields are shared state that refresh redraws from.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.views.AmbientView;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimePickerActivity extends WearActivityBase {

    public static final String EXTRA_DATE = "EXTRA_DATE";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";

    /**
     * Passes 0 as the colour, which onCreate treats as "keep the default colours from resources".
     */
    public static void show(Activity parent, int requestCode, GregorianCalendar date) {
        show(parent, requestCode, date, 0);
    }

    public static void show(Activity parent, int requestCode, GregorianCalendar date, int color) {
        Intent i = new Intent(parent, TimePickerActivity.class);
        // The date must not be null, because onCreate reads hour and minute from it and copies its
        // year, month and day into the result.
        i.putExtra(EXTRA_DATE, date);
        i.putExtra(EXTRA_COLOR, color);
        parent.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final GregorianCalendar date = (GregorianCalendar) getIntent().getSerializableExtra(EXTRA_DATE);
        int color = getIntent().getIntExtra(EXTRA_COLOR, 0);

        // An anonymous subclass overrides the onTimePicked hook so the activity can turn the
        // picked time into its result.
        TimePickerLayout tpl = new TimePickerLayout(this) {
            @Override
            protected void onTimePicked(int hour, int minute) {
                Intent i = new Intent();
                // Only hour and minute come from the picker; the five-argument constructor leaves
                // the seconds at zero.
                i.putExtra(EXTRA_DATE, new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), hour, minute));
                setResult(RESULT_OK, i);
                finish();
            }
        };
        setContentView(tpl);
        // setTime calls refresh, so the dial is rebuilt with the input hour bolded and the
        // matching half of the day shown.
        tpl.setTime(date);
        // 0 is the "no colour given" value, so a colour whose int is 0 cannot be applied.
        if (color != 0) {
            tpl.setBulletColor(color);
        }
    }

    /**
     * Draws a circle centred at (h/2, h/2), using the bounds height for both axes, so it relies on
     * the square views the layout creates.
     */
    private static class TimeBulletDrawable extends Drawable {

        private Paint bulletPaint;
        private Context context;
        private float radius;

        public TimeBulletDrawable(Context context, float radius, int color, boolean filled) {
            super();
            this.context = context;
            // Shrinks the radius by 1dp so the circle stays inside its 2*radius square; at density
            // 2, 20dp becomes 40 - 2 = 38 px.
            this.radius = radius - context.getResources().getDisplayMetrics().density;
            bulletPaint = new Paint();
            bulletPaint.setStyle(filled ? Paint.Style.FILL: Paint.Style.STROKE);
            if (!filled) {
                bulletPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            }
            bulletPaint.setColor(color);
            bulletPaint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            float h = getBounds().height();
            canvas.drawCircle(h / 2, h / 2, radius, bulletPaint);
        }

        /**
         * Alpha and colour filters are ignored; the drawable always paints with its own colour.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Reports TRANSLUCENT because the area outside the circle is left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static class TimePickerLayout extends WearLinearLayout implements AmbientView {

        /**
         * Holds 0-23 after setTime; -1 means nothing is selected yet, so no hour bullet is bold.
         */
        private int hour;
        private int minute;
        /**
         * Chooses which half of the day the hour ring offers: 0-11 when true, 12-23 when false.
         */
        private boolean am;
        private int bulletColor;
        private int bulletColorPressed;
        /**
         * Selects the page refresh builds: hours when true, minutes when false.
         */
        private boolean showHours;
        private Typeface typeFaceBold;
        private Typeface typeFaceNormal;

        public TimePickerLayout(Context context) {
            super(context);
            init();
        }

        public TimePickerLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public TimePickerLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            setBackgroundColor(Color.WHITE);
            typeFaceNormal = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
            typeFaceBold = Typeface.create("sans-serif-condensed-light", Typeface.BOLD);
            bulletColor = getResources().getColor(R.color.action);
            bulletColorPressed = getResources().getColor(R.color.action_pressed);
            hour = -1;
            minute = -1;
            am = true;
            showHours = true;
            refresh();
        }

        public void setBulletColor(int bulletColor) {
            this.bulletColor = bulletColor;
            float[] hsv = new float[3];
            Color.colorToHSV(bulletColor, hsv);
            // The pressed colour is the same hue at 80% brightness; pure red (value 1.0) becomes
            // value 0.8, about RGB(204, 0, 0).
            hsv[2] *= 0.8f;
            bulletColorPressed = Color.HSVToColor(hsv);
            refresh();
        }

        public void setTime(GregorianCalendar date) {
            hour = date.get(Calendar.HOUR_OF_DAY);
            // Integer division floors, so 37 becomes 35, which always matches one of the minute
            // bullets 0, 5, ..., 55.
            minute = date.get(Calendar.MINUTE) / 5 * 5; // round to 5-min units
            am = hour < 12;
            refresh();
        }

        /**
         * Each call discards the current child views and builds the selected page again from the
         * fields.
         */
        private void refresh() {
            if (showHours) {
                showHours();
            } else {
                showMinutes();
            }
        }

        private void showHours() {
            AbsoluteLayout al = new AbsoluteLayout(getContext());
            // Replaces everything with a fresh AbsoluteLayout, so bullets are placed by pixel
            // position.
            removeAllViews();
            addView(al, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            float density = getResources().getDisplayMetrics().density;

            float full_width = getFullWatchScreenWidth();
            float full_height = getFullWatchScreenHeight();
            float cx = full_width / 2;
            float cy = full_height / 2;
            // Bullet centres are clamped to 21dp above the bottom of the visible height: the 20dp
            // bullet radius plus 1dp.
            float max_y = getVisibleWatchScreenHeight() - 21 * density;
            // Insets the ring by 21dp so that bullets centred on it stay inside the smaller screen
            // dimension.
            float radius = Math.min(full_width, full_height) / 2 - 21 * density;
            float bullet_radius = 20 * density;
            float bullet_radius_pm = 35 * density;

            for (int i = 0; i < 12; i++) {
                // Position 0 is at twelve o'clock, so in the second half of the day index 0 shows
                // 12 and index 11 shows 23.
                final int h = am ? i : i + 12;

                TextView tv = new TextView(getContext());
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(h == hour ? typeFaceBold : typeFaceNormal);
                tv.setTextSize(16);
                tv.setText(String.format("%02d", h));
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking an hour stores it and switches refresh to the minute page.
                        hour = h;
                        showHours = false;
                        VibrationAndSound.playTouchFeedback(getContext());
                        refresh();
                    }
                });
                StateListDrawable tvBG = new StateListDrawable();
                tvBG.addState(new int[]{android.R.attr.state_pressed}, new TimeBulletDrawable(getContext(), bullet_radius, bulletColorPressed, true));
                tvBG.addState(new int[]{}, new TimeBulletDrawable(getContext(), bullet_radius, bulletColor, true));
                tv.setBackground(tvBG);

                float r = radius;
                // On non-round screens the radius grows away from the axes so bullets move toward
                // the corners. a is folded into 0-45 degrees; for this ring it is only 0 or 30. At
                // 30 degrees, tan is 0.577, sqrt(1.333) - 1 = 0.155, and the factor is 1 + 0.7 *
                // 0.155, about 1.108. At 0 degrees it stays 1.
                if (!isRoundWatch()) {
                    float a = (i * 30) % 90;
                    if (a > 45) a = 90 - a;

                    // degrees to radians
                    double slope = Math.tan(a / 57.295776f);
                    float ratio = (float) Math.sqrt(1 + slope * slope) - 1;
                    float factor = Math.min(1.3f, 1 + 0.7f * ratio);
                    r *= factor;
                }

                // Steps of 30 degrees run clockwise from the top: sin gives the x offset, and cos
                // is subtracted because y grows downward.
                float x = cx + (float) Math.sin(i * ((2.0 * Math.PI) / 12.0)) * r;
                float y = Math.min(max_y, (cy - (float) Math.cos(i * ((2.0 * Math.PI) / 12.0)) * r));

                // Offsets the view's top-left corner by the bullet radius so the bullet's centre
                // lands on (x, y).
                al.addView(tv, new AbsoluteLayout.LayoutParams((int) (2 * bullet_radius), (int) (2 * bullet_radius), (int) (x - bullet_radius), (int) (y - bullet_radius)));
            }

            TextView tvPM = new TextView(getContext());
            tvPM.setTextColor(getResources().getColor(R.color.text_dark));
            tvPM.setGravity(Gravity.CENTER);
            tvPM.setTypeface(typeFaceNormal);
            tvPM.setTextSize(36);
            boolean is24h = DateFormat.is24HourFormat(getContext());
            // The centre label follows the system clock setting, but in both modes a tap only
            // flips am and redraws the ring; the stored hour stays the same.
            tvPM.setText(is24h ? (am ? "<12" : ">12") : (am ? "AM" : "PM"));
            tvPM.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    am = !am;
                    refresh();
                }
            });
            // The centre toggle is a 70dp square centred on the full screen.
            al.addView(tvPM, new AbsoluteLayout.LayoutParams((int) (2 * bullet_radius_pm), (int) (2 * bullet_radius_pm), (int) (cx - bullet_radius_pm), (int) (cy - bullet_radius_pm)));

        }

        private void showMinutes() {
            AbsoluteLayout al = new AbsoluteLayout(getContext());
            removeAllViews();
            addView(al, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            float density = getResources().getDisplayMetrics().density;

            float full_width = getFullWatchScreenWidth();
            float full_height = getFullWatchScreenHeight();
            float cx = full_width / 2;
            float cy = full_height / 2;
            float max_y = getVisibleWatchScreenHeight() - 21 * density;
            float radius = Math.min(full_width, full_height) / 2 - 21 * density;
            float bullet_radius = 20 * density;
            float bullet_radius_h = 35 * density;

            for (int i = 0; i < 12; i++) {
                // Minutes run 0, 5, ..., 55 at the same twelve positions as the hours.
                final int m = i * 5;

                TextView tv = new TextView(getContext());
                tv.setText(String.format("%02d", m));
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(m == minute ? typeFaceBold : typeFaceNormal);
                tv.setTextSize(16);
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VibrationAndSound.playTouchFeedback(getContext());
                        // Passes the tapped minute straight through with the stored hour; the
                        // minute field itself is not updated.
                        showTimePicked(hour, m);
                    }
                });

                StateListDrawable tvBG = new StateListDrawable();
                tvBG.addState(new int[]{android.R.attr.state_pressed}, new TimeBulletDrawable(getContext(), bullet_radius, bulletColorPressed, true));
                tvBG.addState(new int[]{}, new TimeBulletDrawable(getContext(), bullet_radius, bulletColor, true));
                tv.setBackground(tvBG);

                float r = radius;
                if (!isRoundWatch()) {
                    float a = (i * 30) % 90;
                    if (a > 45) a = 90 - a;

                    // degrees to radians
                    double slope = Math.tan(a / 57.295776f);
                    float ratio = (float) Math.sqrt(1 + slope * slope) - 1;
                    float factor = Math.min(1.3f, 1 + 0.7f * ratio);
                    r *= factor;
                }

                float x = cx + (float) Math.sin(i * ((2.0 * Math.PI) / 12.0)) * r;
                float y = Math.min(max_y, (cy - (float) Math.cos(i * ((2.0 * Math.PI) / 12.0)) * r));

                al.addView(tv, new AbsoluteLayout.LayoutParams((int) (2 * bullet_radius), (int) (2 * bullet_radius), (int) (x - bullet_radius), (int) (y - bullet_radius)));
            }

            TextView tvH = new TextView(getContext());
            tvH.setTextColor(getResources().getColor(R.color.text_dark));
            tvH.setGravity(Gravity.CENTER);
            tvH.setTypeface(typeFaceNormal);
            tvH.setTextSize(36);
            boolean is24h = DateFormat.is24HourFormat(getContext());
            // In 12-hour mode the hour is shown modulo 12, so 13 appears as "01:".
            String textH = is24h ? String.format("%02d", hour) + ":" : String.format("%02d", hour % 12) + ":";
            tvH.setText(textH);
            tvH.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the centre hour goes back to the hour page without clearing the
                    // chosen hour.
                    showHours = true;
                    refresh();
                }
            });
            al.addView(tvH, new AbsoluteLayout.LayoutParams((int) (2 * bullet_radius_h), (int) (2 * bullet_radius_h), (int) (cx - bullet_radius_h), (int) (cy - bullet_radius_h)));
        }

        /**
         * Shows the chosen time full screen and delivers it one second later unless the user taps
         * to go back. For hour 9 and minute 35 on a 12-hour clock, the text is "09:35 AM".
         */
        private void showTimePicked(final int hour, final int minute) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onTimePicked(hour, minute);
                }
            };

            TextView tv = new TextView(getContext());
            tv.setTextColor(getResources().getColor(R.color.text_dark));
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(typeFaceNormal);
            tv.setTextSize(48);
            String text = String.format("%02d", hour) + ":" + String.format("%02d", minute) +
                    (DateFormat.is24HourFormat(getContext()) ? "" : (hour < 12 ? " AM" : " PM"));
            tv.setText(text);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing this exact Runnable instance cancels the pending delivery, so
                    // tapping within the second returns to the hour page instead of finishing.
                    removeCallbacks(runnable);
                    showHours = true;
                    refresh();
                }
            });
            removeAllViews();
            addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            postDelayed(runnable, 1000);
        }

        /**
         * Hook called with the chosen hour (0-23) and minute (a multiple of 5); by default it does
         * nothing.
         */
        protected void onTimePicked(int hour, int minute) {
        }

        @Override
        protected void onApplyWatchLayout() {
            super.onApplyWatchLayout();
            // Calls showHours directly rather than refresh, so the hour page is built whatever
            // showHours holds.
            showHours();
        }

        @Override
        public void onEnterAmbient(Bundle bundle) {
            // Ambient mode changes only the background; the bullets and labels stay in place.
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public void onUpdateAmbient() {
        }

        @Override
        public void onExitAmbient() {
            setBackgroundColor(Color.WHITE);
        }
    }
}
