/*
 * Stores and reads Java-serialized data in the app's private files directory. A destination
 * containing "/" is treated as a path below getFilesDir(), and any other name goes through the
 * Context's own file-stream methods. Every method repeats that split, so both forms name the same
 * files consistently. Saving writes a ".tmp" sibling, syncs it to disk, then deletes the target
 * and renames the temp file onto it. Loading either hands an ObjectInputStream to a callback or
 * reads a single object with a fallback default, and every failure is swallowed rather than
 * thrown.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistantData {
    /**
     * Implementations write any number of objects; save then flushes, syncs and closes the stream
     * itself, and an exception thrown here stops save before the rename, so the existing
     * destination file is kept.
     */
    public interface SaveCallback {
        void save(ObjectOutputStream ds) throws IOException;
    }

    /**
     * Any exception thrown here makes the callback-based load return false.
     */
    public interface LoadCallback {
        void load(ObjectInputStream ds) throws IOException;
    }

    /**
     * Deletes files only once the directory holds more than numOfFilesKept entries, and then keeps
     * numOfFilesKept / 2 of them. Example: 10 files with a limit of 8 keeps 4 and deletes the
     * first 6 in listFiles order, which File.listFiles does not sort. A missing directory gives
     * null and nothing is deleted.
     */
    public static void shrinkDirectory(Context context, String dst, int numOfFilesKept) {
        File dir = new File(context.getFilesDir().getPath() + "/" + dst);

        File []files = dir.listFiles();
        if (files != null && files.length > numOfFilesKept) {
            int keepDeletedNum = numOfFilesKept / 2;
            for (int i = 0; i < files.length - keepDeletedNum; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Returns 0 when the file does not exist, as File.lastModified does; unlike exists, dst must
     * not be null here.
     */
    public static long getLastModifiedTime(Context context, String dst) {
        if (dst.contains("/")) {
            return new File(context.getFilesDir().getPath() + "/" + dst).lastModified();
        } else {
            return context.getFileStreamPath(dst).lastModified();
        }
    }

    public static boolean exists(Context context, String dst) {
        if (dst == null) {
            return false;
        } else if (dst.contains("/")) {
            return new File(context.getFilesDir().getPath() + "/" + dst).exists();
        } else {
            return context.getFileStreamPath(dst).exists();
        }
    }

    /**
     * Returns true only if the file opens, the ObjectInputStream header reads, the callback
     * returns and the stream closes; a missing or empty file returns false.
     */
    public static boolean load(Context context, String dst, LoadCallback callback) {
        boolean loaded = false;
        if (dst != null) {
            FileInputStream fs = null;
            try {
                if (dst.contains("/")) {
                    fs = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + dst));
                } else {
                    fs = context.openFileInput(dst);
                }
                final ObjectInputStream ds = new ObjectInputStream(fs);
                callback.load(ds);
                ds.close();
                loaded = true;
            }
            catch (Throwable t) {
                // Only the raw stream is closed here because the ObjectInputStream may not have
                // been created yet.
                IOUtils.closeQuietly(fs);
            }
        }
        return loaded;
    }

    /**
     * Any failure, including a missing file or an unknown class, returns def; a null dst returns
     * null instead of def.
     */
    public static <T> T load(Context context, String dst, T def) {
        Object obj = null;
        if (dst != null) {
            FileInputStream fs = null;
            try {
                if (dst.contains("/")) {
                    fs = new FileInputStream(new File(context.getFilesDir().getPath() + "/" + dst));
                } else {
                    fs = context.openFileInput(dst);
                }
                final ObjectInputStream ds = new ObjectInputStream(fs);
                obj = ds.readObject();
                ds.close();
            }
            catch (Throwable t) {
                IOUtils.closeQuietly(fs);
                obj = def;
            }
        }
        return (T)obj;
    }

    /**
     * Wraps a single object in a SaveCallback, so the file holds exactly one object that the
     * default-value load can read back.
     */
    public static void save(Context context, String dst, final Object o) {
        save(context, dst, new SaveCallback() {
            @Override
            public void save(ObjectOutputStream ds) throws IOException {
                ds.writeObject(o);
            }
        });
    }

    public static void save(Context context, String dst, SaveCallback saver) {
        FileOutputStream fs = null;
        try {
            if (dst != null) {
                if (dst.contains("/")) {
                    File tmpFile = new File(context.getFilesDir().getPath() + "/" + dst + ".tmp");
                    // Nested paths need their parent directories created, because openFileOutput
                    // accepts only a bare file name with no separator.
                    tmpFile.getParentFile().mkdirs();
                    fs = new FileOutputStream(tmpFile);
                } else {
                    fs = context.openFileOutput(dst + ".tmp", Context.MODE_PRIVATE);
                }
                final ObjectOutputStream ds = new ObjectOutputStream(fs);
                saver.save(ds);
                // The bytes are flushed and then synced to storage before the old file is removed,
                // so a crash cannot leave a renamed but unwritten file.
                ds.flush();
                fs.getFD().sync();
                ds.close();
                if (dst.contains("/")) {
                    File dstFile = new File(context.getFilesDir().getPath() + "/" + dst);
                    // The old file is removed first so that the rename can place the temp file
                    // under the destination name.
                    dstFile.delete();
                    new File(context.getFilesDir().getPath() + "/" + dst + ".tmp").
                            renameTo(dstFile);
                } else {
                    context.deleteFile(dst);
                    context.getFileStreamPath(dst + ".tmp").renameTo(context.getFileStreamPath(dst));
                }
            }
        } catch (Throwable t) {
            // Errors are dropped; the destination keeps its old content unless the failure comes
            // after the delete.
            IOUtils.closeQuietly(fs);
        }
    }
}
