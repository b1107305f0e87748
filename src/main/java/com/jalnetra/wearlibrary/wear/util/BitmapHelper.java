package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Bitmaps for the watch: contact images and card backgrounds made from a colour and the first
 * letter of a name, contact thumbnails and scaled images.
 */
public class BitmapHelper {

    /**
     * Square card background (400x400 px, the size of a watch card background) in the given
     * colour, with the name's first letter in its centre.
     */
    public static Bitmap createContactCardBackground(Context context, int color, String name) {
        return createLetterBitmap(400, color, name, false);
    }

    /**
     * Round contact image of 40dp in the given colour, with the name's first letter.
     */
    public static Bitmap createContactImage(Context context, int color, String name) {
        int size = (int) (40 * context.getResources().getDisplayMetrics().density);
        return createLetterBitmap(size, color, name, true);
    }

    /**
     * Round thumbnail from encoded image bytes, or null when they cannot be decoded.
     */
    public static Bitmap createContactThumbnail(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = scale(bitmap, size, size);
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, 0, 0, paint);
        return round;
    }

    /**
     * Scales the bitmap to fill width x height, keeping its aspect ratio and cutting off what lies
     * outside. Returns null for a null bitmap.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float factor = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int srcWidth = Math.round(width / factor);
        int srcHeight = Math.round(height / factor);
        int left = (bitmap.getWidth() - srcWidth) / 2;
        int top = (bitmap.getHeight() - srcHeight) / 2;
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(bitmap, new Rect(left, top, left + srcWidth, top + srcHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static Bitmap createLetterBitmap(int size, int color, String name, boolean round) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        } else {
            canvas.drawColor(color);
        }
        if (name != null && name.trim().length() > 0) {
            String letter = name.trim().substring(0, 1).toUpperCase();
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(letter, 0, letter.length(), bounds);
            canvas.drawText(letter, size / 2f, size / 2f + bounds.height() / 2f, paint);
        }
        return bitmap;
    }
}
