/*
 * Resolves a Uri to a readable stream, a file name, an extension and a MIME type. file: URIs are
 * opened directly by path, and other schemes go through a ContentResolver file descriptor. The
 * extension and MIME type come only from the URI text, never from the content.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriHelper {
    public static InputStream getInputStream(final Context context, Uri fileUri) throws FileNotFoundException {
        InputStream is;
        if ("file".equals(fileUri.getScheme())) {
            is = new FileInputStream(fileUri.getPath());
        } else {
            final ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(fileUri, "r");
            is = new FileInputStream(pfd.getFileDescriptor()) {
                public void close() throws IOException {
                    super.close();
                    pfd.close();
                }
            };
        }
        return is;
    }

    public static String getMimeType(Context context, Uri fileUri) {
        String ext = getFileExtension(context, fileUri);
        // The MIME type is looked up from the extension alone; a URI whose text has no
        // recognizable extension yields no type.
        return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
    }

    public static String getFileExtension(Context context, Uri fileUri) {
        return MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
    }

    /**
     * getLastPathSegment already decodes the segment, so '%' and '+' in a file name stay as they are.
     */
    public static String getFileName(Context context, Uri fileUri) {
        // Returns null when the URI has no path segments.
        return fileUri.getLastPathSegment();
    }
}
