/*
 * Loads an image scaled down near a requested size and turned upright by its EXIF orientation. The
 * file-path variant reads the orientation and, for 90 and 270 degree images, swaps the requested
 * width and height, because the size limits apply to the stored, unrotated pixels. It then decodes
 * through the stream-based method and rotates the result. The stream-based method reads the stream
 * twice, once for bounds and once for pixels, so it takes an opener instead of a stream. loadImage
 * encodes the result as PNG.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader
{
    public static byte[] loadImage(Context context, final String filePath, int promisedWidth, int promisedHeight, boolean enlarge) throws  IOException
    {
        Bitmap bitmap = loadImageBitmap(context, filePath, promisedWidth, promisedHeight, enlarge);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        bytes.close();
        return bytes.toByteArray();
    }

    public static Bitmap loadImageBitmap(Context context, final String filePath, int promisedWidth, int promisedHeight, boolean enlarge) throws IOException
    {
        // Read the EXIF orientation so the image can be rotated upright after loading
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try
        {
            ExifInterface exif = new ExifInterface(filePath);
            String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing or unparsable tag lands in the catch and leaves ORIENTATION_NORMAL;
            // orientations other than the three rotations are not handled below.
            orientation = Integer.parseInt(orientationValue);
        }
        catch (final Exception exception)
        {
        }

        switch(orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                int h = promisedHeight;
                promisedHeight = promisedWidth;
                promisedWidth = h;
                break;
        }

        Bitmap b = loadImageBitmap(new InputStreamOpener()
        {
            @Override
            public InputStream openInputStream() throws IOException
            {
                return new FileInputStream(filePath);
            }
        }, promisedWidth, promisedHeight, enlarge);

        switch(orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                // rotateBitmap recycles the bitmap it is given, so b is replaced by its result.
                b = BitmapHelper.rotateBitmap(b, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                b = BitmapHelper.rotateBitmap(b, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                b = BitmapHelper.rotateBitmap(b, 270);
                break;
        }

        return b;
    }

    public static Bitmap loadImageBitmap(InputStreamOpener inputStreamOpener, int promisedWidth, int promisedHeight, boolean enlarge) throws IOException
    {
        InputStream inputStream = inputStreamOpener.openInputStream();
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, op);
        inputStream.close();

        int width = op.outWidth;
        int height = op.outHeight;

        float aspectRatio = (float)width / height;

        int sampleSize = 1;
        // Halves while either side is still at least twice the target. Example: 4000x3000 into
        // 1000x1000 halves to 2000x1500, then to 1000x750, giving sample size 4; the trims below
        // leave 1000x750.
        while (width / 2 >= promisedWidth || height / 2 >= promisedHeight)
        {
            width = width / 2;
            height = height / 2;
            sampleSize *= 2;
        }

        // With this sample size the image is bigger (or equal) than needed!
        // So calculate the required bitmap size that is loaded from the scaled image
        if (height > promisedHeight)
        {
            height = promisedHeight;
            width = (int)(height * aspectRatio);
        }
        if (width > promisedWidth)
        {
            width = promisedWidth;
            height = (int)(width / aspectRatio);
        }

        op = new BitmapFactory.Options();
        op.inSampleSize = sampleSize;

        inputStream = inputStreamOpener.openInputStream();
        Bitmap b = BitmapFactory.decodeStream(inputStream, null, op);
        inputStream.close();

        if (b == null)
            throw new IOException("No image loaded");

        // The decoded bitmap is rescaled to the computed size only when enlarge is set; otherwise
        // the power-of-two sampled bitmap is returned as is.
        if (enlarge && (b.getHeight() != height || b.getWidth() != width))
        {
            Bitmap s = Bitmap.createScaledBitmap(b, width, height, true);
            b.recycle();
            b = s;
        }
        return b;
    }

    /**
     * Must return a new stream on each call; the loader closes each one it opens.
     */
    public static interface InputStreamOpener
    {
        public InputStream openInputStream() throws IOException;
    }
}
