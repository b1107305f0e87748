package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Utility class for bitmap manipulation.
 */
public class BitmapHelper {

    /**
     * Rotates the bitmap. The source bitmap is recycled, unless it is returned itself.
     * 
     * @param source
     *            the bitmap to rotate.
     * @param angle
     *            the angle for rotation.
     * @return the new rotated bitmap
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotateBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotateBitmap != source) {
            source.recycle();
        }
        return rotateBitmap;
    }
    
    /**
     * Makes round bitmap from drawable.
     * 
     * @param context to be used for getting application resources
     * @param id drawable resource id
     * @return round bitmap, or null if the resource could not be decoded
     */
    public static Bitmap createRoundBitmap(Context context, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Turning off scaling keeps the resource's decoded pixel size rather than adjusting it to
        // screen density.
        opts.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, opts);
        Bitmap roundBitmap = createRoundBitmap(bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return roundBitmap;
    }
    
    /**
     * Makes round bitmap of the source bitmap. The source bitmap is recycled.
     * 
     * @param source
     *            the source bitmap
     * @return round bitmap, or null if the source is null
     */
    public static Bitmap createRoundBitmap(Bitmap source) {
        if (source == null)
            return null;

        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap roundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Copying the density keeps the drawn size the same as the source's.
        roundBitmap.setDensity(source.getDensity());
        // Clearing to transparent keeps the pixels outside the clip see-through.
        roundBitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(roundBitmap);

        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, width, height);
        // Radii of half the width and half the height make the rectangle an ellipse, and a circle
        // only for square sources. For example, 100x60 gives radii of 50 and 30.
        clipPath.addRoundRect(rect, width / 2, height / 2, Path.Direction.CW);
        canvas.clipPath(clipPath);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, 0, 0, paint);

        // The source is recycled only after drawing, so callers must not use it after this call.
        source.recycle();

        return roundBitmap;
    }
}
