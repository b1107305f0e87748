/*
 * Stores and reads app-private files, named either as a bare file name handled through the Context
 * file calls or as a relative path containing "/" resolved under the app's files directory. Reads
 * and writes use Java object serialization, either for one whole object or through a callback that
 * drives the stream itself. Saves write a ".tmp" sibling, sync it and then swap it in, and every
 * read or write failure is swallowed, so callers see a failed load only through the boolean result
 * or the default value.
 */
package com.jalnetra.wearlibrary.wear.util;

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
     * Once the directory holds more than keepCount entries, it deletes entries until keepCount/2
     * remain. For example, keepCount 10 with 15 entries deletes the first 10 of the listing and
     * keeps 5. Which entries go depends on the order listFiles returns, which java.io.File does
     * not specify. A missing directory lists as null, and then nothing happens.
     */
    public static void shrinkDirectory(Context c, String name, int keepCount) {
        File dir = new File(c.getFilesDir().getPath() + "/" + name);
        File[] files = dir.listFiles();
        if (files != null) {
            if (files.length > keepCount) {
                // Keep only half of the limit
                keepCount = keepCount/2;
                for(int i = 0; i < files.length - keepCount; i++) {
                    // Delete the file
                    files[i].delete();
                }
            }
        }
    }
    
    public static void delete(Context c, String name) {
        if (name != null) {
            // Context.deleteFile and the other Context file calls accept only a plain file name,
            // so names with a separator are resolved by hand under getFilesDir; every method here
            // uses the same split.
            if (name.contains("/")) {
                new File(c.getFilesDir().getPath() + "/" + name).delete();
            } else {
                c.deleteFile(name);
            }
        }
    }
    
    /**
     * A missing file yields 0, as File.lastModified reports.
     */
    public static long getLastModifiedTime(Context c, String name) {
        if (name.contains("/")) {
            return new File(c.getFilesDir().getPath() + "/" + name).lastModified();
        } else {
            return c.getFileStreamPath(name).lastModified();
        }
    }

    public static boolean exists(Context c, String name) {  
        if (name == null) {
            return false;
        } else if (name.contains("/")) {
            return new File(c.getFilesDir().getPath() + "/" + name).exists();
        } else {
            return c.getFileStreamPath(name).exists();
        }
    }
    
    public interface LoadCallback {
        void load(ObjectInputStream ds) throws IOException;
    }
    
    /**
     * Returns true only when the file opened and the callback and close returned without throwing.
     * A null name, a missing or empty file, or any exception from the callback gives false. The
     * ObjectInputStream constructor already reads the serialization header, so an empty file fails
     * there.
     */
    public static boolean load(Context c, String name, LoadCallback callback) {
        boolean success = false;
        
        if (name != null) {
            FileInputStream fs = null;
            try {
                if (name.contains("/")) {
                    fs = new FileInputStream(new File(c.getFilesDir().getPath() + "/" + name));
                } else {            
                    fs = c.openFileInput(name);
                }                
                ObjectInputStream ds = new ObjectInputStream(fs);
                callback.load(ds);
                ds.close();
                success = true;
            } catch (Throwable ex) {
                // Just ignore any failure reading the data
                IOUtils.closeQuietly(fs);
            }            
        }
        
        return success;        
    }

    /**
     * The object read is cast to T without a check, so a stored object of another type fails only
     * where the caller uses it. A failed read returns defaultValue, but a null name returns null.
     */
    public static <T> T load(Context c, String name, T defaultValue) {
        Object result;
        
        if (name == null) {
            result = null;            
        } else {
            FileInputStream fs = null;
            try {
                if (name.contains("/")) {
                    fs = new FileInputStream(new File(c.getFilesDir().getPath() + "/" + name));
                } else {            
                    fs = c.openFileInput(name);
                }
                
                ObjectInputStream ds = new ObjectInputStream(fs);
                result = ds.readObject();
                ds.close();
            } catch (Throwable ex) {
                // Just ignore any failure reading the data and return the default
                IOUtils.closeQuietly(fs);
                result = defaultValue;
            }
        }
        
        return (T)result;
    }

    public interface SaveCallback {
        void save(ObjectOutputStream ds) throws IOException;
    }

    /**
     * Writes one object; the load overload that takes a default value reads it back.
     */
    public static void save(Context c, String name, final Object object) {
        save(c, name, new SaveCallback() {
            @Override
            public void save(ObjectOutputStream ds) throws IOException {
                ds.writeObject(object);                
            }
        });
    }
    
    public static void save(Context c, String name, SaveCallback callback) {
        if (name != null) {
            FileOutputStream fs = null;
            try {            
                // Make sure to save with .tmp and that allows for higher reliability
                if (name.contains("/")) {
                    // Need to create the directories
                    File tmpFile = new File(c.getFilesDir().getPath() + "/" + name + ".tmp");
                    tmpFile.getParentFile().mkdirs();   
                    fs = new FileOutputStream(tmpFile);
                } else {            
                    fs = c.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
                }
                
                ObjectOutputStream ds = new ObjectOutputStream(fs);
                
                callback.save(ds);
                
                ds.flush();
                // sync forces the bytes to storage before the swap below, so the renamed file
                // holds the complete write.
                fs.getFD().sync();
                ds.close();
                
                if (name.contains("/")) {
                    File dstFile = new File(c.getFilesDir().getPath() + "/" + name);                
                    // The destination is deleted first because File.renameTo onto an existing file
                    // is platform-dependent.
                    dstFile.delete();
                    new File(c.getFilesDir().getPath() + "/" + name + ".tmp").renameTo(dstFile);                    
                } else {
                    // First delete the file, then rename it
                    c.deleteFile(name);
                    c.getFileStreamPath(name + ".tmp").renameTo(c.getFileStreamPath(name));
                }               
          
            } catch (Throwable ex) {
                // Just ignore any failure saving the data
                IOUtils.closeQuietly(fs);
            }
            
        }        
    }


}
