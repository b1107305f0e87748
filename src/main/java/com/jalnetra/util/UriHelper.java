package com.jalnetra.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for work with {@link Uri}.
 */
public class UriHelper {

    /**
     * Gets stream for reading data.
     * 
     * @param context
     *            to used for getting content resolver
     * @param uri
     *            for getting data
     * @return stream, or null if the content could not be opened
     * @throws FileNotFoundException
     *             if a file URI cannot be opened
     */
    public static InputStream getInputStream(Context context, Uri uri) throws FileNotFoundException {
        // File URIs are opened from their path. A missing file throws here instead of returning
        // null.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }

        try {
            final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            // Closing the returned stream also closes the descriptor. The descriptor must stay
            // open while the stream reads from it.
            return new FileInputStream(pfd.getFileDescriptor()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    pfd.close();
                }
            };
        } catch (FileNotFoundException e) {
            // Content that cannot be opened returns null, so callers must check before reading.
            return null;
        }
    }

    /**
     * Gets mime type for URI, derived from its file extension.
     * 
     * @param context
     *            the context
     * @param uri
     *            for getting the mime type
     * @return mime type for uri
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension = getFileExtension(context, uri);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extensionMimetype = mime.getMimeTypeFromExtension(extension);
            if (extensionMimetype != null) {
                return extensionMimetype;
            }
        }

        // Used when there is no extension or the extension maps to no known type.
        return "application/octet-stream";
    }

    /**
     * Gets extension for file by its URI.
     * 
     * @param context
     *            the context
     * @param uri
     *            for getting the extension
     * @return file extension
     */
    public static String getFileExtension(Context context, Uri uri) {
        // The extension comes only from the URI text. A URI whose text has no extension gives no
        // usable type.
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }
    
    /**
     * Gets file name from Uri.
     * 
     * @param context
     *            the context
     * @param uri
     *            file reference
     * @return file name taken from Uri
     */
    public static String getFileName(Context context, Uri uri) {
        // the last path segment comes decoded already
        return uri.getLastPathSegment();
    }
}
