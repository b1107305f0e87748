/*
 * Keeps a process-wide registry of asset names and versions, and makes sure each asset exists in
 * the app's files directory at that version. On Wear 2 the assets are extracted from the local
 * package. Otherwise the instance obtained through Connection asks the peer with a LOAD_ASSETS
 * message and receives each file over a TRANSFER_ASSET channel, using one worker thread per
 * channel. A file counts as loaded only when its version is recorded in the "AssetLoader"
 * preferences and the file exists. A repeating timer re-requests missing assets every ten seconds
 * until none remain, and progress and completion are posted to an optional Callback on the thread
 * that ran init.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.AssetInstallationHelper;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AssetLoader implements Connection.Protocol {
    /**
     * Progress and done are posted through the Handler made in init. onStartLoadingAssets is
     * called directly on startLoading's thread, and only when that call was given a non-null
     * callback.
     */
    public interface Callback {
        void onStartLoadingAssets();
        void onProgressedLoadingAssets(int progressPercent);
        void onDoneLoadingAssets();
    }

    /**
     * Placeholder size in bytes, counted for each requested asset until its real size arrives, so
     * the percentage is not computed from known sizes alone.
     */
    private static final long DEFAULT_SIZE = 100000000;
    private static final String LOAD_ASSETS = "/assets_load";
    private static final String TRANSFER_ASSET = "/assets_loaded";

    /**
     * Destination paths of transfers now being written. It stops two channels from writing the
     * same file, and tells the restart timer when every missing asset is already in flight.
     */
    private Set<String> assetsBeingLoaded = new HashSet<String>();
    /**
     * Expected size per asset name, used as the progress denominator. Entries are never removed,
     * so the total covers everything requested during this instance's life.
     */
    private Map<String, Long> requestedAssetSizes = new HashMap<String, Long>();
    /**
     * Maps asset name to required version. It is static, so registrations made before any instance
     * exists are seen by the loader.
     */
    private static Map<String, String> registeredAssets = new HashMap<String, String>();
    
    /**
     * Bytes received across all transfers, never reset. assetsProgress holds the last percent
     * reported, so a post happens only when the percent changes.
     */
    private long assetsLoaded;
    private int assetsProgress;

    private Context context;
    private Handler handler;
    private Callback callback;

    /**
     * Records the required version (a later call for the same name replaces it) and returns where
     * the file will live. Nothing is loaded here.
     */
    public static String registerAsset(Context context, String name, String version) {
        registeredAssets.put(name, version);
        return getAssetFilePath(context, name);
    }

    /**
     * Picks the native library entry for the device's ABI. For example, library "foo" on an ARM
     * device registers "jni/armeabi-v7a/libfoo.so", whose local path is filesDir + "/libfoo.so".
     */
    public static String registerLibraryAsset(Context context, String library, String version) {
        String name;
        if (isIntel())
            name = "jni/x86/lib" + library + ".so";
        else
            name = "jni/armeabi-v7a/lib" + library + ".so";

        return registerAsset(context, name, version);
    }

    private static boolean isIntel() {
        // SUPPORTED_ABIS exists only from API 21, so older devices are treated as ARM. Only an
        // exact "x86" entry counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                if ("x86".equals(abi))
                    return true;
            }
        }
        return false;
    }

    private static String getAssetFilePath(Context context, String name) {
        // Library names are flattened to the file name, so "jni/x86/libfoo.so" maps to
        // "<files>/libfoo.so". Other names keep their relative path, so "maps/a.bin" becomes
        // "<files>/maps/a.bin".
        if (name.endsWith(".so"))
            name = name.substring(name.lastIndexOf("/") + 1, name.length());
        return context.getFilesDir().getPath() + "/" + name;
    }

    public static boolean isLoaded(Context context) {
        // On Wear 2 this always reports true. Elsewhere every registered asset must pass the
        // version-and-existence check, and an empty registry counts as loaded.
        if (!VersionHelper.isAndroidWear2(context)) {
            for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
                String assetFile = entry.getKey();
                String version = entry.getValue();
                if (!isLoaded(context, assetFile, version))
                    return false;
            }
        }

        return true;
    }

    /**
     * Same as the foreground variant with no callback. Because startLoading keeps the previous
     * callback when given null, an earlier caller still receives progress.
     */
    public static void startLoadingInBackground(Context context) {
        startLoadingInForeground(context, null);
    }

    public static void startLoadingInForeground(Context context, Callback callback) {
        if (VersionHelper.isAndroidWear2(context))
            extractAssetsFromLocalPackage(context);
        else
            Connection.get(context, AssetLoader.class).startLoading(callback);
    }

    /**
     * An extraction error for one asset is printed and the loop moves on, so the remaining assets
     * are still attempted.
     */
    private static void extractAssetsFromLocalPackage(Context context) {
        for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
            try {
                AssetInstallationHelper.ensureAssetInstalled(context, entry.getKey());
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    private void startLoading(Callback callback) {
        // Ensures the retry timer runs while something is missing, even if this request gets no
        // answer.
        mayRescheduleRestartTimer();

        if (callback != null)
            this.callback = callback;

        // Only assets whose recorded version differs or whose file is missing are requested.
        final Map<String, String> assetsToLoad = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
            String assetFile = entry.getKey();
            String version = entry.getValue();
            if (!isLoaded(context, assetFile, version))
                assetsToLoad.put(assetFile, version);
        }

        // Prepare progress
        synchronized (AssetLoader.this) {
            // Existing entries are kept, including real sizes already learned from a transfer.
            // Only new names get the placeholder.
            for (String asset : assetsToLoad.keySet()) {
                if (!requestedAssetSizes.containsKey(asset))
                    requestedAssetSizes.put(asset, DEFAULT_SIZE);
            }
        }

        // Request some assets
        if (assetsToLoad.size() > 0) {
            if (callback != null)
                callback.onStartLoadingAssets();

            // Message layout is an int count, then each name and version as UTF strings in pairs.
            // Nothing is sent when every asset is present.
            Connection.send(context, LOAD_ASSETS, new Connection.MessageDataProvider() {
                @Override
                public void fillData(Connection.MessageOutputStream ds) throws IOException {
                    ds.writeInt(assetsToLoad.size());
                    for (Map.Entry<String, String> entry : assetsToLoad.entrySet()) {
                        ds.writeUTF(entry.getKey());
                        ds.writeUTF(entry.getValue());
                    }
                    Log.d("AssetLoader", "Sent request to retrieve asset files");
                }
            });
        }
    }

    /**
     * Compares canonical paths, so ".." segments, symlinks and a sibling such as "files2" do not
     * pass. Because the separator is appended, the files directory itself does not match either.
     */
    private static boolean isInFilesDir(Context c, String path) throws IOException {
        String base = c.getFilesDir().getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Both checks are needed: the preference alone could outlive a deleted file, and the file
     * alone could be an older version.
     */
    private static boolean isLoaded(Context c, String assetFile, String version) {
            return c.getSharedPreferences("AssetLoader", Context.MODE_PRIVATE).
                    getString("Version_" + assetFile, "").equals(version) && new File(getAssetFilePath(c, assetFile)).exists();
    }

    private void setLoaded(String assetFile, String version) {
        // commit writes synchronously, so the version is stored before the done callback is
        // posted.
        context.getSharedPreferences("AssetLoader", Context.MODE_PRIVATE).
                edit().putString("Version_" + assetFile, version).commit();
    }

    @Override
    public void init(Context context, Connection connection) {
        Log.d("AssetLoader", "Init");
        this.context = context;
        // Handler() binds to the looper of the thread that calls init, and every posted callback
        // runs there.
        this.handler = new Handler();

        mayRescheduleRestartTimer();
    }

    private void mayRescheduleRestartTimer() {
        // Schedules at most once per instance, because the future is never cleared. No timer is
        // scheduled when everything is already loaded.
        if (!isLoaded(context) && restartTimerFuture == null) {
            restartTimerFuture = restartTimerPool.scheduleAtFixedRate(restartTimerTask, RESTART_TIMER_DELAY_MS, RESTART_TIMER_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Both the initial delay and the period of the retry timer.
     */
    private static final long RESTART_TIMER_DELAY_MS = 10000;
    private ScheduledThreadPoolExecutor restartTimerPool = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> restartTimerFuture;

    private Runnable restartTimerTask = new Runnable() {
        @Override
        public void run() {
            synchronized (AssetLoader.this) {
                // Counting under the lock keeps the count consistent with assetsBeingLoaded, which
                // the workers change under the same lock.
                int toLoadCount = 0;
                for (Map.Entry<String, String> entry : registeredAssets.entrySet()) {
                    String asset = entry.getKey();
                    String version = entry.getValue();
                    if (!isLoaded(context, asset, version))
                        toLoadCount++;
                }
                // Nothing is missing, so the pool is shut down, which also ends this repeating
                // task.
                if (toLoadCount == 0) {
                    Log.d("AssetLoader", "Cancelling restart timer");
                    restartTimerPool.shutdown();
                    return;
                }

                // Every missing asset already has a transfer running, so a new request would only
                // duplicate them. For example, 3 missing with 3 paths in the set skips, while 3
                // missing with 2 paths in the set re-requests.
                if (toLoadCount == assetsBeingLoaded.size()) {
                    Log.d("AssetLoader", "Restart timer: all asset loads in progress");
                    return;
                }
            }

            // Called outside the lock. It goes through Connection.get and re-requests every
            // missing asset without a callback.
            startLoadingInBackground(context);
        }
    };

    @Override
    public void onConnected() {
        Log.d("AssetLoader", "Connected");
    }

    @Override
    public void onDisconnected() {
        Log.d("AssetLoader", "Disconnected");
    }

    @Override
    public void onMessageReceived(String senderId, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String senderId, String path, final Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
        // Channel layout: the asset name (UTF), the version (UTF), the size as a long, then
        // exactly that many bytes.
        if (TRANSFER_ASSET.equals(path)) {

            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        try {
                            String assetFile = in.readUTF();
                            String version = in.readUTF();
                            String path = getAssetFilePath(context, assetFile);
                            // The name is checked after mapping to a path, so a name that escapes
                            // the files directory is dropped before any bytes are read.
                            if (!isInFilesDir(context, path)) {
                                Log.d("AssetLoader", "Rejected asset file outside files directory: " + assetFile);
                                return;
                            }
                            // The asset is already at this version, so the rest of the stream is
                            // not read and the outer finally closes the channel.
                            if (isLoaded(context, assetFile, version))
                                return;

                            // Avoid multiple concurrent transmissions for the same asset
                            synchronized (AssetLoader.this) {
                                if (assetsBeingLoaded.contains(path))
                                    return; // Already being loaded
                                // Keyed by destination path, so two names that map to the same
                                // file also exclude each other.
                                assetsBeingLoaded.add(path); // Marking this as being loaded for the moment
                            }

                            Log.d("AssetLoader", "Started receiving file: " + path);
                            try {
                                File destinationFile = new File(path);
                                // Bytes go to a ".tmp" sibling and are renamed only after the full
                                // size has arrived, so isLoaded never sees a partly written file
                                // at the final path.
                                File tmpFile = new File(path + ".tmp");
                                // Needed for names with subdirectories. Library names map straight
                                // into the files directory.
                                destinationFile.getParentFile().mkdirs();

                                long fileSize = in.readLong();

                                synchronized (AssetLoader.this) {
                                    // The real size replaces the placeholder, so later percentages
                                    // use the true total.
                                    requestedAssetSizes.put(assetFile, fileSize);
                                }

                                FileOutputStream fs = new FileOutputStream(tmpFile);
                                try {
                                    byte buffer[] = new byte[2000];
                                    long pos = 0;
                                    boolean first = true;
                                    while (pos < fileSize) {
                                        // Reads at most the bytes still due, so the stream is
                                        // never read past this file. The cast cannot overflow
                                        // because the value is at most 2000.
                                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, fileSize - pos));
                                        // A stream that ends early throws, which skips the rename
                                        // and setLoaded. The asset stays missing, and the timer
                                        // asks for it again.
                                        if (n == -1)
                                            throw new EOFException();
                                        fs.write(buffer, 0, n);

                                        pos += n;

                                        if (first && pos > 0) {
                                            first = false;
                                            Log.d("AssetLoader", "Received first bytes for file: " + path);
                                        }

                                        synchronized (AssetLoader.this) {
                                            assetsLoaded += n;
                                            long totalRequestedAssetsSize = 0;
                                            for (Long size:  requestedAssetSizes.values())
                                                totalRequestedAssetsSize += size;

                                            int newProgress;
                                            if (totalRequestedAssetsSize == 0)
                                                newProgress = 0;
                                            else {
                                                // Percent of all bytes received over all expected
                                                // sizes. For example, with sizes 4,000,000 and one
                                                // 100,000,000 placeholder, 2,000 bytes received
                                                // gives 200,000 / 104,000,000 = 0, which is raised
                                                // to 1 so the callback shows that data arrived.
                                                newProgress = (int) Math.min(100, (100 * assetsLoaded / totalRequestedAssetsSize));
                                                if (newProgress == 0 && assetsLoaded != 0)
                                                    newProgress = 1;
                                            }

                                            // A post happens only when the percent changes. The
                                            // posted runnable reads the field when it runs, so it
                                            // may report a later value than the one that triggered
                                            // it.
                                            if (callback != null && newProgress != assetsProgress) {
                                                assetsProgress = newProgress;
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        callback.onProgressedLoadingAssets(assetsProgress);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } finally {
                                    fs.close();
                                }

                                // After the rename, the file is made readable and executable for
                                // all users.
                                tmpFile.renameTo(destinationFile);
                                destinationFile.setReadable(true, false);
                                destinationFile.setExecutable(true, false);

                                synchronized (AssetLoader.this) {
                                    setLoaded(assetFile, version);
                                    // Done is reported only when this file completes the whole
                                    // registered set, not after each file.
                                    if (isLoaded(context) && callback != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onDoneLoadingAssets();
                                            }
                                        });
                                    }
                                }
                            } finally {
                                // The path is cleared on every exit, success or failure, so the
                                // timer can request the asset again.
                                synchronized (AssetLoader.this) {
                                    assetsBeingLoaded.remove(path);
                                }
                            }
                        } finally {
                            // The channel input is closed on every path, including the early
                            // returns above.
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            worker.start();
        }
    }
}
