/*
 * Renders one page of a PDF file to PNG bytes with Android's PdfRenderer, which needs API level
 * 21; isSupported reports whether the device has it. renderPage sizes a white bitmap to fit the
 * page inside the requested box while keeping the page's shape, renders into it and logs the time
 * taken; getPageContent encodes the result.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfViewer
{
    public static boolean isSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public byte[] getPageContent(File file, int pageNo, int promisedWidth, int promisedHeight) throws IOException
    {
        Bitmap bitmap = renderPage(file, pageNo, promisedWidth, promisedHeight);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);
        return bout.toByteArray();
    }

    private Bitmap renderPage(File file, int pageNo, int promisedWidth, int promisedHeight) throws IOException
    {
        long t1= System.currentTimeMillis();

        // The page is closed before the renderer, and the renderer before the file descriptor,
        // also when opening or rendering fails.
        try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
             PdfRenderer.Page page = pdfRenderer.openPage(pageNo))
        {
            // Calculate the page ratio
            // Create an image that fits the page into the requested size
            float pdfPageRatio = (float)page.getHeight() / page.getWidth();
            // Both ratios are height over width. Example: a 600x800 page (1.33) into 400x400 (1.0)
            // is taller, so the height stays 400 and the width becomes 300; a wider page keeps the
            // width and shrinks the height.
            float imageRatio = (float)promisedHeight / promisedWidth;

            Bitmap bitmap = null;
            if (pdfPageRatio > imageRatio)
                bitmap = Bitmap.createBitmap((int)(promisedHeight / pdfPageRatio), promisedHeight, Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(promisedWidth, (int)(promisedWidth * pdfPageRatio), Bitmap.Config.ARGB_8888);
            // Gives an opaque white background, since rendering draws only the page content onto
            // the bitmap.
            bitmap.eraseColor(0xffffffff);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            Log.d("Documents", "Rendered " + pageNo + " " + (System.currentTimeMillis() - t1));

            return bitmap;
        }
    }
}
