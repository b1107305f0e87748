/*
 * Shows a microphone bullet whose background drawable draws a ring that grows with speech volume.
 * The recognizer's enabled flag and the caller's active flag are combined in refreshState, and the
 * bullet looks disabled unless both are true. Volume events only resize the ring, and recognition
 * results are ignored. BulletDrawable holds the paints and both icon bitmaps and redraws itself
 * whenever its state changes.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalnetra.wearlibrary.R;

import java.util.List;

public class SpeechRecognitionIconView extends LinearLayout implements SpeechRecognizerView {

    private View bulletView;

    private BulletDrawable bulletViewBackground;

    private boolean enabled;

    private boolean active;

    private ProgressBar progressView;

    public SpeechRecognitionIconView(Context context) {
        super(context);
        init();
    }

    public SpeechRecognitionIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //CHECKSTYLE:IGNORE MagicNumber FOR 18 LINES
    public SpeechRecognitionIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The inflated layout must contain the bullet and progress ids, because the bullet is used
     * without a null check.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.speech_recognition_item, null);
        addView(view);
        bulletView = view.findViewById(R.id.speechRecognitionItemBullet);
        progressView = (ProgressBar) view.findViewById(R.id.speechRecognitionItemProgress);

        bulletViewBackground = new BulletDrawable(getContext());
        bulletView.setBackground(bulletViewBackground);

        // Both flags start true, so the bullet starts in its enabled look.
        enabled = true;
        active = true;
        refreshState();
    }

    @Override
    public void onSpeechRecognizerEnabledChange(boolean enabled) {
        this.enabled = enabled;
        refreshState();
    }

    @Override
    public void onSpeechRecognized(List<String> variants, Runnable done) {
    }

    @Override
    public void onSpeechVolumeChanged(int normalizedVolume, boolean isAnalyzing) {
        // The isAnalyzing flag is not used; the volume goes straight to the drawable, which
        // expects 0 to 100.
        bulletViewBackground.setSpeakVolume(normalizedVolume);
    }

    private void refreshState() {
        // Disabled when either the recognizer is off or the view has been set inactive.
        boolean disabled = !enabled || (!active);
        bulletViewBackground.setDisabled(disabled);
    }

    public void setActive(boolean active) {
        this.active = active;
        refreshState();
    }

    /**
     * Copies both flags from another icon and redraws; a null argument leaves this icon unchanged.
     */
    public void setState(SpeechRecognitionIconView other) {
        if (other != null) {
            this.active = other.active;
            this.enabled = other.enabled;
            refreshState();
        }
    }

    /**
     * Draws the volume circle (ringPaint), then the inner circle (innerPaint), then the icon on top.
     */
    private static class BulletDrawable extends Drawable {
        private Paint innerPaint;
        private Paint ringPaint;
        private Paint iconPaint;
        private Bitmap enabledIconBitmap;
        private Bitmap disabledIconBitmap;
        private int speakVolume;
        private Context context;
        private Bitmap iconBitmap;

        /**
         * Both icon bitmaps are decoded once, so a state change only swaps references.
         */
        public BulletDrawable(Context context) {
            this.context = context;
            Resources res = context.getResources();
            enabledIconBitmap = BitmapFactory.decodeResource(res, R.drawable.microphone);
            disabledIconBitmap = BitmapFactory.decodeResource(res, R.drawable.microphone_disabled);

            innerPaint = new Paint();
            innerPaint.setStyle(Paint.Style.FILL);
            innerPaint.setAntiAlias(true);

            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setAntiAlias(true);

            iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            iconPaint.setAntiAlias(true);

            setDisabled(false);
        }

        /**
         * Both branches reset the volume to 0. When disabled the ring is transparent, so only the
         * grey inner circle and the disabled icon show.
         */
        public void setDisabled(boolean disabled) {
            if (disabled) {
                speakVolume = 0;
                innerPaint.setColor(0xFFBDBDBD);
                ringPaint.setColor(Color.TRANSPARENT);
                iconBitmap = disabledIconBitmap;
            } else {
                speakVolume = 0;
                innerPaint.setColor(0xFFF1F1F1);
                ringPaint.setColor(0xFFE1E1E1);
                iconBitmap = enabledIconBitmap;
            }

            invalidateSelf();
        }

        public void setSpeakVolume(int speakVolume) {
            // The value is not clamped; at 150 with r0 of 0.8 the ring radius is 1.1 times radius,
            // so it reaches past half the height.
            this.speakVolume = speakVolume;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // Everything is sized from the bounds height and centred on the bounds. With integer
            // division a side of 101 gives a radius of 50 - 1 = 49.
            int side = getBounds().height();
            //noinspection MagicNumber
            float radius = side / 2 - 1;

            // The inner circle fills r0 of the radius, which drops to 0.7 when the side is under
            // 50 dp.
            float r0 = 0.8f;
            //noinspection MagicNumber
            if ((side / context.getResources().getDisplayMetrics().density) < 50) {
                //noinspection MagicNumber
                r0 = 0.7f;
            }
            //noinspection MagicNumber
            float k = speakVolume / 100f;
            // At volume 0 the ring equals the inner circle and is hidden behind it; at 100 it
            // reaches the full radius. A side of 200 px at density 2 is 100 dp, so r0 is 0.8 and
            // radius is 99, and volume 50 gives 99 * (0.5 * 0.2 + 0.8) = 89.1.
            float radiusVolume = radius * (k * (1 - r0) + r0);

            // noinspection MagicNumber
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, radiusVolume, ringPaint);
            // The inner circle is drawn after the ring so that it covers the ring's centre.
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, radius * r0, innerPaint);

            // noinspection MagicNumber
            float iconSize = side * 0.5f;

            // The whole bitmap is scaled into a centred square half the side long.
            canvas.drawBitmap(
                    iconBitmap,
                    new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()),
                    new RectF(
                            (getBounds().width() - iconSize) / 2f,
                            (getBounds().height() - iconSize) / 2f,
                            (getBounds().width() + iconSize) / 2f,
                            (getBounds().height() + iconSize) / 2f
                    ), iconPaint);
        }

        /**
         * Alpha and colour filters are ignored; the look comes only from the paints chosen in
         * setDisabled.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

}
