/*
 * Loads serializable data per selector, caches it on disk through PersistantData, and hands it to
 * local callbacks and to watch nodes. register stores a loader, a queue and cache settings for
 * each selector class. query and incoming watch messages answer from the disk cache first, then
 * call scheduleLoad when data is missing, outdated or flagged for reload. scheduleLoad runs the
 * loader, saves the result, settles reload flags and posts the result to callbacks. A class must
 * be registered before any query, get or reload for it, since makeSelectorKey reads its
 * properties.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;
import com.jalnetra.wearlibrary.phone.util.PersistantData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The PhoneData protocol lets you manage read-only data that is streamed from the phone to the watch.
 * The communication is done in a lazy way:
 *   Data is loaded per selector when it is queried
 *   When a watch queries some data, the cached data is sent instantly (if it's in the phone's cache)
 *     and it is reloaded on the phone if needed, to be sent to the watch later
 *
 * Usage:
 *   PhoneData.register(...)
 *   PhoneData.query(selector, callback)
 *   At any point you can call PhoneData.get(selector) to get data from cache. (works only if the selected
 *     data was requested before)
 */
public class PhoneData implements Connection.Protocol {
    private Context context;
    /**
     * Created in init on the calling thread's Looper; loads without a queue, and every callback
     * delivery after a load, run on this thread.
     */
    private Handler handler;
    /**
     * Runs on its own "Save PhoneData" thread, so writing the reload maps never blocks the main
     * handler.
     */
    private Handler saveHandler;
    private Runnable saveRunnable;
    /**
     * loaders, queues and properties are all keyed by the exact selector class and filled together
     * by register; a second register for the same class replaces all three.
     */
    private Map<Class<?>, PhoneDataLoader<?, ?>> loaders = new HashMap<Class<?>, PhoneDataLoader<?, ?>>();
    private Map<Class<?>, ExecutionQueue> queues = new HashMap<Class<?>, ExecutionQueue>();
    private Map<Class<?>, SelectorClassProperties> properties = new HashMap<Class<?>, SelectorClassProperties>();
    /**
     * For each selector class and key, a fixed array of 20 callback slots; a null slot is free and
     * is skipped on delivery.
     */
    private Map<Class, Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>> callbackMap = new HashMap<Class, Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>>();
    /**
     * Per-key reload flags: TRUE forces a load on the next query, and FALSE overrides a class-wide
     * flag once that key has been loaded. Guarded by synchronizing on this map and persisted by
     * saveRunnable.
     */
    private Map<Class, Map<SelectorKey, Boolean>> reloadMap = new HashMap<Class, Map<SelectorKey, Boolean>>();
    /**
     * Class-wide reload flags, read only when a key has no entry of its own in reloadMap; restored
     * from storage in init.
     */
    private Map<Class, Boolean> reloadClassMap = new HashMap<Class, Boolean>();

    /**
     * onDataReceived may run on the querying thread with cached data and later on the handler
     * thread with loaded data. getContext also identifies the holder in addCallback.
     */
    public interface PhoneDataCallback<D extends Serializable> {
        void onDataReceived(D result);

        /**
         * Callbacks whose context is a destroyed activity are no longer executed and get removed.
         */
        Context getContext();
    }

    /**
     * initialLoad is true when no cache file exists yet for the selector. Returning null makes
     * scheduleLoad fall back to the cached copy; throwing aborts the load and leaves cache and
     * flags unchanged.
     */
    public interface PhoneDataLoader<S extends Serializable, D extends Serializable> {
        D loadData(S selector, boolean initialLoad) throws Exception;
    }

    /**
     * Register a callback that will load data based on given selector.
     *
     * @param selectorClass A class of the selector.
     * @param diskCacheInstances How many cache instances to keep, or zero to disable caching.
     * @param diskCacheRefreshTime How old cache instance might be, before it's reloaded, or
     *                             Long.MAX_VALUE to disable auto-refreshing.
     * @param queue If the queue instance is given, loading will be performed with that queue, otherwise
     *              it will be performed on the handler's thread.
     */
    public static <S extends Serializable, D extends Serializable> void register(Context context, Class<S> selectorClass, int diskCacheInstances, long diskCacheRefreshTime, ExecutionQueue queue, PhoneDataLoader<S, D> loader) {
        // Wraps the cache settings in SelectorClassProperties; the digest generator for the class
        // is attached inside the instance register.
        Connection.get(context, PhoneData.class).register(selectorClass, new SelectorClassProperties(diskCacheInstances, diskCacheRefreshTime), queue, loader);
    }

    /**
     * Requests data that are updated whenever new data is available, and also whenever the data
     * from cache are available.
     */
    public static <S extends Serializable, D extends Serializable> void query(Context context, S selector, PhoneDataCallback<D> callback) {
        // The callback may be called before this returns, if cached data exists, and again once a
        // load finishes.
        Connection.get(context, PhoneData.class).query(new PhoneDataCallbackHolder<S, D>(selector, callback));
    }

    /**
     * Reads only the disk cache and never starts a load, so it returns defaultValue until some
     * load has saved data with caching enabled.
     */
    public static <S extends Serializable, D extends Serializable> D get(Context context, S selector, D defaultValue) {
        return Connection.get(context, PhoneData.class).getData(selector, defaultValue);
    }

    /**
     * Marks the selector's data as stale and reloads it at once only if a live callback is waiting
     * for it.
     */
    public static <S extends Serializable> void reload(Context context, S selector) {
        Connection.get(context, PhoneData.class).reload(selector);
    }

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        // new Handler() binds to the current thread's Looper, so init must run on a thread that
        // has one.
        handler = new Handler();

        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Frees slots of callbacks whose activity is destroyed, across all classes and
                // keys, so addCallback can reuse them.
                for (Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> map : callbackMap.values()) {
                    for(PhoneDataCallbackHolder<?, ?>[] holders : map.values()) {
                        for (int i = 0; i < holders.length; i++)
                            if(holders[i] != null && isDestroyed(holders[i]))
                                holders[i] = null;
                    }
                }
            }
        });

        // Restores flags from an earlier process, so a reload requested before the process ended
        // still forces a load on the next query.
        reloadClassMap = PersistantData.load(context, "PhoneData_reloadClassMap", new HashMap<Class, Boolean>());
        reloadMap = PersistantData.load(context, "PhoneData_reloadMap", new HashMap<Class, Map<SelectorKey, Boolean>>());

        HandlerThread handlerThread = new HandlerThread("Save PhoneData");
        handlerThread.start();
        saveHandler = new Handler(handlerThread.getLooper());
        saveRunnable = new Runnable() {
            @Override
            public void run() {
                // Same lock that scheduleLoad and reload hold while changing the maps, so the
                // saved maps are never written mid-change.
                synchronized (reloadMap) {
                    PersistantData.save(PhoneData.this.context, "PhoneData_reloadClassMap", reloadClassMap);
                    PersistantData.save(PhoneData.this.context, "PhoneData_reloadMap", reloadMap);
                }
            }
        };
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onMessageReceived(final String sourceNodeId, final String path, Connection.MessageInputStream ds) throws Exception {
        final Serializable selector;
        final Serializable data;
        final SelectorKey selectorKey;
        final Class<? extends Serializable> selectorClass;
        switch (path) {
            // The watch sends a selector and a force-reload flag. Cached data is returned at once,
            // then a load is scheduled with sourceNodeId so the fresh result is sent back to the
            // same node.
            case "/phonedata_query":
                selector = (Serializable) ds.readObject();
                boolean reloadCache = ds.readBoolean();

                selectorKey = makeSelectorKey(selector);
                selectorClass = selector.getClass();
                data = getData(selectorKey);
                if(data != null) {
                    Connection.sendTo(context, sourceNodeId, "/phonedata_loaded", new Connection.MessageDataProvider() {
                        @Override
                        public void fillData(Connection.MessageOutputStream ds) throws IOException {
                            ds.writeObject(selector);
                            ds.writeObject(data);
                        }
                    });
                }
                // Example: cache present, reloadCache false, refresh time 60000 ms and file
                // written 30000 ms ago, no reload flag: only the cached copy is sent and no load
                // runs.
                if(data == null || reloadCache || isOutdatedData(selectorKey, selectorClass) || isReloadScheduledData(selectorKey, selectorClass))
                    scheduleLoad(selector, selectorKey, selectorClass, sourceNodeId);
                break;

            // The watch sends the modification time of its own copy. The phone resends only when
            // its file is newer, e.g. phone 5000 versus watch 3000; a cache time of 0 counts as no
            // phone copy.
            case "/phonedata_query_updated":
                selector = (Serializable) ds.readObject();
                long watchCacheTime = ds.readLong();

                selectorKey = makeSelectorKey(selector);
                selectorClass = selector.getClass();

                long cacheTime = getCacheTime(selectorKey, selectorClass);
                boolean isWatchOutdated = cacheTime != 0 && cacheTime > watchCacheTime;
                if(isWatchOutdated) {
                    data = getData(selectorKey);
                    if(data != null) {
                        Connection.sendTo(context, sourceNodeId, "/phonedata_loaded", new Connection.MessageDataProvider() {
                            @Override
                            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                                ds.writeObject(selector);
                                ds.writeObject(data);
                            }
                        });
                    }
                }
                // Unlike "/phonedata_query", age alone does not trigger a load here; only a reload
                // flag does.
                if(isReloadScheduledData(selectorKey, selectorClass))
                    scheduleLoad(selector, selectorKey, selectorClass, sourceNodeId);
                break;
        }
    }

    private SelectorKey makeSelectorKey(Serializable selector) {
        // properties.get returns null for an unregistered class, so reading digestGenerator then
        // throws NullPointerException.
        return new SelectorKey(properties.get(selector.getClass()).digestGenerator.getSelectorDigest(selector), SelectorKey.getSelectorClassDirectoryName(selector.getClass()));
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    private boolean isDestroyed(PhoneDataCallbackHolder<?, ?> holder) {
        // Only Activity contexts can count as destroyed; callbacks with any other context stay
        // registered until the same context replaces them.
        return holder.callback.getContext() instanceof Activity && ((Activity) holder.callback.getContext()).isDestroyed();
    }

    /**
     * digestGenerator is not set by the constructor; register assigns it right after building the
     * object.
     */
    private static class SelectorClassProperties {
        public int diskCacheInstances;
        public long diskCacheRefreshTime;
        public SelectorKeyDigestGenerator digestGenerator;

        public SelectorClassProperties(int diskCacheInstances, long diskCacheRefreshTime) {
            this.diskCacheInstances = diskCacheInstances;
            this.diskCacheRefreshTime = diskCacheRefreshTime;
        }
    }

    /**
     * Equality and hash use only the digest, with hashCode keeping its low 32 bits; storeFileName
     * is the cache path, e.g. digest 255 for class com.x.Sel gives "PhoneData/com.x.Sel/ff".
     */
    private static class SelectorKey implements Serializable {
        private final long digest;
        private final String storeFileName;

        public static String getSelectorClassDirectoryName(Class<? extends Serializable> selectorClass) {
            return "PhoneData/" + selectorClass.getName();
        }

        public SelectorKey(long digest, String directoryName) {
            this.digest = digest;
            this.storeFileName = directoryName + "/" + Long.toHexString(digest);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectorKey that = (SelectorKey) o;

            return digest == that.digest;
        }

        @Override
        public int hashCode() {
            return (int) digest;
        }

        public String getStoreFileName() {
            return storeFileName;
        }
    }

    private static class SelectorKeyDigestGenerator {
        private boolean noFields;
        private Field digestField;

        /**
         * Picks a digest strategy once per class from its declared fields: none gives a constant,
         * exactly one int or long field gives that field's value, anything else falls back to an
         * MD5 of the serialized selector.
         */
        public <S extends Serializable> SelectorKeyDigestGenerator(Class<S> selectorClass) {
            Field[] fields = selectorClass.getDeclaredFields();
            if(fields.length == 0)
                noFields = true;
            else if(fields.length == 1) {
                if(fields[0].getType() == long.class || fields[0].getType() == int.class)
                    digestField = fields[0];
            }
        }

        public long getSelectorDigest(Serializable selector) {
            // A class with no declared fields maps every instance to one key and so one cache
            // file.
            if(noFields)
                return 10;
            if(digestField != null) {
                try {
                    // If the field cannot be read reflectively, the IllegalAccessException is
                    // ignored and the MD5 fallback below is used.
                    return ((Number) digestField.get(selector)).longValue();
                } catch (IllegalAccessException ignored) {
                }
            }
            return getDefaultSelectorDigest(selector);
        }

        private static long getDefaultSelectorDigest(Serializable selector) {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream s = new ObjectOutputStream(bs);
                s.writeObject(selector);
                s.close();

                byte[] bytes = bs.toByteArray();

                MessageDigest mdEnc = MessageDigest.getInstance("MD5");
                mdEnc.update(bytes, 0, bytes.length);
                // Signum 1 keeps the 128-bit MD5 positive; longValue then keeps only its low 64
                // bits.
                return new BigInteger(1, mdEnc.digest()).longValue();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class PhoneDataCallbackHolder<S extends Serializable, D extends Serializable> {
        public final S selector;
        public final PhoneDataCallback<D> callback;

        public PhoneDataCallbackHolder(S selector, PhoneDataCallback<D> callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    private <S extends Serializable, D extends Serializable> void register(Class<S> selectorClass, SelectorClassProperties selectorClassProperties, ExecutionQueue queue, PhoneDataLoader<S, D> loader) {
        loaders.put(selectorClass, loader);
        queues.put(selectorClass, queue);
        properties.put(selectorClass, selectorClassProperties);
        // Must exist before any makeSelectorKey call for this class.
        selectorClassProperties.digestGenerator = new SelectorKeyDigestGenerator(selectorClass);
    }

    private <S extends Serializable, D extends Serializable> void query(PhoneDataCallbackHolder<S, D> holder) {
        S selector = holder.selector;
        SelectorKey selectorKey = makeSelectorKey(selector);
        Class<? extends Serializable> selectorClass = selector.getClass();
        // Registered before the cache read so this callback also receives the result of the load
        // scheduled below.
        addCallback(selector, selectorKey, selectorClass, holder);

        D data = getData(selectorKey);
        if(data != null) {
            // Delivered synchronously on the caller's thread, not through the handler.
            holder.callback.onDataReceived(data);
        }
        // A null node means the result is only cached and passed to local callbacks, not sent to a
        // watch.
        if(data == null || isOutdatedData(selectorKey, selectorClass) || isReloadScheduledData(selectorKey, selectorClass))
            scheduleLoad(selector, selectorKey, selectorClass, null);
    }

    private <S extends Serializable, D extends Serializable> void addCallback(S selector, SelectorKey selectorKey, Class<? extends Serializable> selectorClass, PhoneDataCallbackHolder<S, D> holder) {
        Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap.get(selectorClass);
        if(classCallbacks == null) {
            callbackMap.put(selector.getClass(), classCallbacks = new HashMap<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>());
        }

        PhoneDataCallbackHolder<?, ?>[] holders = classCallbacks.get(selectorKey);
        if(holders == null) {
            // Fixed capacity: if all 20 slots hold other contexts, the new holder is not stored
            // and only gets the synchronous cached delivery.
            holders = new PhoneDataCallbackHolder[20];
            classCallbacks.put(selectorKey, holders);
        }

        int i;
        boolean reset = false;
        // A holder with the same context object replaces the old one, so an activity that queries
        // again does not take an extra slot.
        for (i = 0; i < holders.length; i++) {
            PhoneDataCallbackHolder<?, ?> h = holders[i];
            if(h != null && h.callback.getContext() == holder.callback.getContext()) {
                holders[i] = holder;
                reset = true;
                break;
            }
        }
        if(!reset) {
            for (i = 0; i < holders.length; i++) {
                if(holders[i] == null) {
                    holders[i] = holder;
                    break;
                }
            }
        }
    }

    private <S extends Serializable> void scheduleLoad(final S selector, final SelectorKey selectorKey, final Class<? extends Serializable> selectorClass, final String node) {
        ExecutionQueue queue = queues.get(selector.getClass());
        final PhoneDataLoader loader = loaders.get(selector.getClass());
        if(loader != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked before loading, so it reflects whether a cache file existed when the
                    // load started.
                    boolean isInitialLoad = !hasData(selectorKey);

                    Serializable data = null;
                    try {
                        data = loader.loadData(selector, isInitialLoad);
                    } catch (Exception e) {
                        // On failure nothing is saved, flags stay as they were and no callback or
                        // watch is notified.
                        e.printStackTrace();
                        return;
                    }

                    // A null load result falls back to the cached copy; with no cache either,
                    // nothing is sent, saved or delivered.
                    if(data == null) {
                        data = getData(selectorKey);
                    }

                    synchronized (reloadMap) {
                        // With a class-wide flag, a FALSE entry is stored so this key stops
                        // inheriting it; otherwise a TRUE entry is removed. A save is scheduled
                        // only if the map changed, e.g. a missing entry becoming FALSE.
                        if (reloadClassMap.containsKey(selectorClass)) {
                            Map<SelectorKey, Boolean> classReloadFlags = reloadMap.get(selectorClass);
                            if(classReloadFlags == null) {
                                reloadMap.put(selectorClass, classReloadFlags = new HashMap<SelectorKey, Boolean>());
                            }
                            if(Boolean.FALSE != classReloadFlags.put(selectorKey, Boolean.FALSE))
                                scheduleSave();
                        }
                        else {
                            Map<SelectorKey, Boolean> classReloadFlags = reloadMap.get(selectorClass);
                            if (classReloadFlags != null && Boolean.TRUE == classReloadFlags.remove(selectorKey))
                                scheduleSave();
                        }
                    }

                    if(data != null) {
                        if(node != null) {
                            final Serializable finalData = data;
                            Connection.sendTo(context, node, "/phonedata_loaded", new Connection.MessageDataProvider() {
                                @Override
                                public void fillData(Connection.MessageOutputStream ds) throws IOException {
                                    ds.writeObject(selector);
                                    ds.writeObject(finalData);
                                }
                            });
                        }

                        SelectorClassProperties selectorClassProperties = properties.get(selectorClass);
                        // With zero cache instances nothing is written, so getData keeps returning
                        // null and each query loads again.
                        if(selectorClassProperties.diskCacheInstances > 0) {
                            PersistantData.shrinkDirectory(context, SelectorKey.getSelectorClassDirectoryName(selectorClass), selectorClassProperties.diskCacheInstances);
                            PersistantData.save(context, selectorKey.getStoreFileName(), data);
                        }
                        Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap.get(selectorClass);
                        if(classCallbacks != null) {
                            final PhoneDataCallbackHolder[] holders = classCallbacks.get(selectorKey);
                            if(holders != null) {
                                final Serializable finalData = data;
                                // Delivery is posted to the handler thread wherever the load ran;
                                // the array is read when the post runs, so slots cleared in
                                // between are skipped.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < holders.length; i++) {
                                            if (holders[i] != null && !isDestroyed(holders[i]))
                                                holders[i].callback.onDataReceived(finalData);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            };
            // A registered queue runs the loader off the handler thread; without one the load
            // blocks the handler's thread.
            if(queue != null) {
                queue.post(runnable);
            } else {
                handler.post(runnable);
            }
        }
    }

    private void scheduleSave() {
        // Debounces saving: each change restarts a 2 * 60 * 1000 = 120000 ms timer, so several
        // flag changes in a row lead to one write.
        saveHandler.removeCallbacks(saveRunnable);
        saveHandler.postDelayed(saveRunnable, 2 * 60 * 1000);
    }

    private <S extends Serializable, D extends Serializable> D getData(S selector, D defaultValue) {
        D data = getData(makeSelectorKey(selector));
        return data == null ? defaultValue : data;
    }

    @SuppressWarnings("unchecked")
    private <D extends Serializable> D getData(SelectorKey selectorKey) {
        // Reads the cache file from storage on every call; there is no in-memory copy.
        return (D) PersistantData.load(context, selectorKey.getStoreFileName(), (Serializable) null);
    }

    private boolean hasData(SelectorKey selectorKey) {
        return PersistantData.exists(context, selectorKey.getStoreFileName());
    }

    /**
     * A per-key entry wins over the class-wide flag, e.g. key FALSE and class TRUE gives false.
     */
    private <S extends Serializable> boolean isReloadScheduledData(SelectorKey selectorKey, Class<?> selectorClass) {
        Map<SelectorKey, Boolean> classReloadFlags = reloadMap.get(selectorClass);
        if(classReloadFlags != null) {
            Boolean flag = classReloadFlags.get(selectorKey);
            if (flag != null) {
                return flag;
            }
        }
        Boolean flag = reloadClassMap.get(selectorClass);
        return flag != null ? flag : false;
    }

    private boolean isOutdatedData(SelectorKey selectorKey, Class<? extends Serializable> selectorClass) {
        SelectorClassProperties selectorClassProperties = properties.get(selectorClass);
        // Example: refresh time 60000 ms and file modified 90000 ms ago gives outdated; disabled
        // caching or Long.MAX_VALUE never does.
        return selectorClassProperties.diskCacheInstances != 0
                && selectorClassProperties.diskCacheRefreshTime != Long.MAX_VALUE
                && System.currentTimeMillis() - PersistantData.getLastModifiedTime(context, selectorKey.getStoreFileName()) > selectorClassProperties.diskCacheRefreshTime;
    }

    /**
     * Returns the cache file's modification time, compared in "/phonedata_query_updated" with the
     * watch's time.
     */
    private long getCacheTime(SelectorKey selectorKey, Class<? extends Serializable> selectorClass) {
        return PersistantData.getLastModifiedTime(context, selectorKey.getStoreFileName());
    }

    private <S extends Serializable> void reload(final S selector) {
        SelectorKey selectorKey = makeSelectorKey(selector);
        Class<? extends Serializable> selectorClass = selector.getClass();

        synchronized (reloadMap) {
            Map<SelectorKey, Boolean> classReloadFlags = reloadMap.get(selectorClass);
            if(classReloadFlags == null) {
                reloadMap.put(selectorClass, classReloadFlags = new HashMap<SelectorKey, Boolean>());
            }
            // The flag is set even when no callback is waiting, so the next query for this
            // selector loads fresh data.
            classReloadFlags.put(selectorKey, true);
        }
        scheduleSave();

        Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap.get(selectorClass);
        if(classCallbacks != null) {
            PhoneDataCallbackHolder<?,?>[] holders = classCallbacks.get(selectorKey);
            if(holders != null) {
                boolean reload = false;
                for (int i = 0; i < holders.length; i++) {
                    if (holders[i] != null && !isDestroyed(holders[i]))
                        reload = true;
                }
                // Loads now only if at least one callback is still live; otherwise loading waits
                // for the next query.
                if(reload)
                    scheduleLoad(selector, selectorKey, selectorClass, null);
            }
        }
        // Sent with no target node, unlike the sendTo replies that go to one node.
        Connection.send(context, "/phonedata_invalidated", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeObject(selector);
            }
        });
    }
}
