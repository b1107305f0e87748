/*
 * Bitmap utilities for rotating an image by a given angle and for clipping an image to an ellipse
 * that touches its edges, which is a circle for square input. Both release their input:
 * rotateBitmap recycles the source, and the resource variant of createRoundBitmap recycles the
 * bitmap it decoded.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class BitmapHelper
{
    public static Bitmap rotateBitmap(Bitmap source, int angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The source is recycled right after, so callers must use only the returned bitmap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }

    // Precondition:
    // Output bitmap can be modified
    public static Bitmap createRoundBitmap(Context context, int resource)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding unscaled keeps the resource's pixel size instead of scaling it to the screen
        // density.
        options.inScaled = false;
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), resource, options);
        Bitmap rb = createRoundBitmap(b);
        if (b != null)
            b.recycle();
        return rb;
    }

    public static Bitmap createRoundBitmap(Bitmap b)
    {
        if (b == null)
            return null;
        int width = b.getWidth();
        int height = b.getHeight();

        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        roundedBitmap.setDensity(b.getDensity());
        roundedBitmap.eraseColor(0x00000000);
        Canvas canvas = new Canvas(roundedBitmap);

        Path path = new Path();
        float radius = 0;
        // Corner radii of half the width and half the height turn the rounded rectangle into a
        // full ellipse; with radius 0 the rectangle covers the whole bitmap.
        path.addRoundRect(new RectF(radius, radius, width - radius, height - radius), width / 2, height / 2, Path.Direction.CW);
        canvas.clipPath(path);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        canvas.drawBitmap(b, 0, 0, paint);

        return roundedBitmap;
    }
}
