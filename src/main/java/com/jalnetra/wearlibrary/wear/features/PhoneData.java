/*
 * Caches serializable data keyed by a selector object and fetches missing data either with a
 * per-class local loader on an ExecutionQueue or by sending a query message over the Connection,
 * whose answers arrive on the DATA_LOADED path. The static entry points get the instance through
 * Connection.get and call the private instance methods. Each selector becomes a SelectorKey (a
 * long digest plus a store path under its class directory). That key indexes the in-memory
 * dataMap, the PersistantData files, the per-key callback arrays, the reload flags and the pending
 * requests. A selector class must be registered before use, because most paths read its properties
 * with no null check; all loaded data then flows through onDataLoaded, which caches it, updates
 * reload flags, schedules a delayed save and posts delivery to callbacks.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.util.PersistantData;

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

public class PhoneData implements Connection.Protocol {
	/**
	 * The first three paths are handled on arrival in onMessageReceived; the last two are sent by
	 * sendQuery and sendUpdatedDataQuery.
	 */
	private static final String DATA_LOADED = "/phonedata_loaded";
	private static final String DATA_INVALIDATE = "/phonedata_invalidated";
	private static final String DATA_CLASS_INVALIDATE = "/phonedata_class_invalidated";
	private static final String QUERY_DATA = "/phonedata_query";
	private static final String QUERY_UPDATED_DATA = "/phonedata_query_updated";

	private Context context;
	/**
	 * Created in init with the calling thread's looper; callback delivery and local-load results
	 * are posted here.
	 */
	private Handler handler;
	/**
	 * Bound to the "Save PhoneData" HandlerThread, so delayed saves run off the thread that calls
	 * scheduleSave.
	 */
	private Handler saveHandler;
	private Runnable saveRunnable;
	/**
	 * Per-class memory cache; onDataLoaded and save lock on this map while editing or walking it.
	 */
	private Map<Class, Map<SelectorKey, DataItem>> dataMap = new HashMap<>();
	/**
	 * Each key owns a 20-slot array; slots are set to null rather than the array being replaced,
	 * so a runnable posted by onDataLoaded keeps writing into the array that addCallback fills.
	 */
	private Map<Class, Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>> callbackMap = new HashMap<>();
	/**
	 * Per-key reload flags: true means a reload was requested, false means data arrived after a
	 * class-wide reload. Saved with reloadClassMap under fixed names and restored in init.
	 */
	private Map<Class, Map<SelectorKey, Boolean>> reloadMap = new HashMap<>();
	/**
	 * Class-wide reload marks set by reload(Class, boolean); this class never removes them, so
	 * per-key false entries in reloadMap are what clear a key.
	 */
	private Map<Class, Boolean> reloadClassMap = new HashMap<>();
	/**
	 * Selectors already sent with QUERY_DATA and not yet answered, so sendQuery sends each key
	 * once; cleared on activity start, on connect, and per class by reload.
	 */
	private Map<Class, Map<SelectorKey, Serializable>> pendingRequestsMap = new HashMap<>();
	/**
	 * Filled by register; makeSelectorKey and most lookups read it without a null check, so an
	 * unregistered selector class ends in a NullPointerException.
	 */
	private Map<Class, SelectorClassProperties> properties = new HashMap<>();

	/**
	 * queue and loader go together: once loader.canLoad accepts a selector, scheduleLocalLoad
	 * posts to queue, so a non-null loader needs a non-null queue.
	 */
	public static <S extends Serializable, D extends Serializable> void register(
			Context context, Class<S> selectorClass, boolean isDynamicData,
			int memoryCacheInstances, int diskCacheInstances,
			long cacheRefreshTime, ExecutionQueue queue,
			PhoneDataLoader<S, D> loader) {
		Connection.get(context, PhoneData.class)
				.register(
						selectorClass,
						new SelectorClassProperties(isDynamicData,
								memoryCacheInstances, diskCacheInstances,
								cacheRefreshTime, queue, loader));
	}

	/**
	 * With no loader, every miss for this class is sent over the connection as QUERY_DATA.
	 */
	public static <S extends Serializable> void register(Context context,
			Class<S> selectorClass, boolean isDynamicData,
			int memoryCacheInstances, int diskCacheInstances,
			long cacheRefreshTime) {
		register(context, selectorClass, isDynamicData, memoryCacheInstances,
				diskCacheInstances, cacheRefreshTime, null, null);
	}

	/**
	 * @param context
	 *            Any valid context.
	 * @param selector
	 *            selector to define wanted data
	 */
	public static <S extends Serializable, D extends Serializable> void query(
			Context context, S selector) {
		// Warms the cache: no callback is registered, and a load or query starts only if data is
		// missing, flagged for reload or older than cacheRefreshTime.
		Connection.get(context, PhoneData.class)
				.preQuery(selector);
	}

	/**
	 * Asynchronously get data defined by the selector.
	 * 
	 * @param context
	 *            Any valid context. The instance of D will be passed to
	 *            onDataReceived on context main thread.
	 * @param selector
	 *            selector to define wanted data
	 * @param callback
	 *            Callback which will be called when data is ready
	 */
	public static <S extends Serializable, D extends Serializable> void query(
			Context context, S selector, PhoneDataCallback<D> callback) {
		// For update callbacks the currently cached value, or null, is captured first so the first
		// onDataUpdated call has something to compare against.
		if (callback instanceof PhoneDataUpdateCallback) {
			((PhoneDataUpdateCallback) callback).oldData = get(
					context, selector, null);
		}
		// false means no default is delivered, so on a miss the callback hears nothing until data
		// loads.
		Connection.get(context, PhoneData.class).query(
				new PhoneDataCallbackHolder<S, D>(selector, callback), false,
				null);
	}

	/**
	 * Asynchronously get data defined by the selector.
	 * 
	 * @param context
	 *            Any valid context. The instance of D will be passed to
	 *            onDataReceived on context main thread.
	 * @param selector
	 *            selector to define wanted data
	 * @param defaultValue
	 *            This instance will be passed to the callback if there is no
	 *            data in the cache.
	 * @param callback
	 *            Callback which will be called when data is ready
	 */
	public static <S extends Serializable, D extends Serializable> void query(
			Context context, S selector, D defaultValue,
			PhoneDataCallback<D> callback) {
		if (callback instanceof PhoneDataUpdateCallback) {
			((PhoneDataUpdateCallback) callback).oldData = get(
					context, selector, null);
		}
		// On a miss the callback gets defaultValue at once and is called again later when the
		// loaded data arrives.
		Connection.get(context, PhoneData.class).query(
				new PhoneDataCallbackHolder<S, D>(selector, callback), true,
				defaultValue);
	}

	/**
	 * Synchronously get data defined by the selector.
	 * 
	 * @param context
	 *            Any valid context.
	 * @param selector
	 *            selector to define wanted data
	 * @param defaultValue
	 *            This instance will be returned if there is no data in the
	 *            cache.
	 * @return data defined by selector.
	 */
	public static <S extends Serializable, D extends Serializable> D get(
			Context context, S selector, D defaultValue) {
		// Reads memory then disk only; it never starts a load or query.
		return Connection.get(context, PhoneData.class).getData(
				selector, defaultValue);
	}

	/**
	 * Reloads all data of given selector class already in cache.
	 * 
	 * @param selectorClass
	 *            class of the selector.
	 */
	public static <S extends Serializable> void reload(Context context,
			Class<S> selectorClass) {
		// true is carried into QUERY_DATA as reloadCache; invalidations that arrive from the
		// connection pass false instead.
		Connection.get(context, PhoneData.class).reload(
				selectorClass, true);
	}

	/**
	 * Reloads data of given selector already in cache.
	 * 
	 * @param selector
	 *            to be reloaded.
	 */
	public static <S extends Serializable> void reload(Context context,
			S selector) {
		Connection.get(context, PhoneData.class).reload(selector,
				true);
	}

	/**
	 * Saves in memory data to disk.
	 */
	public static void save(Context context) {
		// Writes unsaved in-memory items and both flag maps now, cancelling any pending delayed
		// save.
		Connection.get(context, PhoneData.class).save();
	}

	/**
	 * @see Connection.Protocol#init(Context, Connection)
	 */
	@Override
	public void init(Context context, Connection conn) {
		// The context is cast to Application below, so init needs the application context.
		this.context = context;
		// new Handler() binds to the calling thread's looper, which must exist; all callbacks are
		// delivered on that thread.
		handler = new Handler();

		((Application) context)
				.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

					@Override
					public void onActivityStopped(Activity activity) {
					}

					@Override
					public void onActivityStarted(Activity activity) {
						// Starting any activity forgets in-flight queries, so the next miss
						// resends QUERY_DATA even for keys already sent.
						pendingRequestsMap.clear();
					}

					@Override
					public void onActivitySaveInstanceState(Activity activity,
							Bundle outState) {
					}

					@Override
					public void onActivityResumed(Activity activity) {
					}

					@Override
					public void onActivityPaused(Activity activity) {
					}

					@Override
					public void onActivityDestroyed(Activity activity) {
						// When any activity is destroyed, every slot whose callback context is a
						// destroyed Activity is freed for reuse by addCallback.
						for (Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> map : callbackMap
								.values()) {
							for (PhoneDataCallbackHolder<?, ?>[] holders : map
									.values()) {
								for (int i = 0; i < holders.length; i++) {
									if (holders[i] != null
											&& isDestroyed(holders[i])) {
										holders[i] = null;
									}
								}
							}
						}
					}

					@Override
					public void onActivityCreated(Activity activity,
							Bundle savedInstanceState) {
					}
				});

		// Only the reload flags are restored here; cached items are read from disk on demand by
		// getData.
		reloadClassMap = PersistantData.load(context,
				"PhoneData_reloadClassMap", new HashMap<Class, Boolean>());
		reloadMap = PersistantData.load(context, "PhoneData_reloadMap",
				new HashMap<Class, Map<SelectorKey, Boolean>>());

		// scheduleSave debounces saves through saveRunnable on this thread's looper.
		HandlerThread handlerThread = new HandlerThread("Save PhoneData");
		handlerThread.start();
		saveHandler = new Handler(handlerThread.getLooper());
		saveRunnable = new Runnable() {

			@Override
			public void run() {
				save();
			}
		};
	}

	/**
	 * @see Connection.Protocol#onConnected()
	 */
	@Override
	public void onConnected() {
		// Pending queries are dropped so misses are asked again after connecting.
		pendingRequestsMap.clear();

		for (Map.Entry<Class, Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>> entry : callbackMap
				.entrySet()) {
			Class selectorClass = entry.getKey();
			// Only dynamic classes resubscribe: each key with a live callback sends
			// QUERY_UPDATED_DATA with its cache time. Every holder under one key shares the same
			// digest, so the last live holder's selector stands for the key.
			if (properties.get(selectorClass).isDynamicData) {
				for (PhoneDataCallbackHolder<?, ?>[] holders : entry.getValue()
						.values()) {
					boolean query = false;
					Serializable selector = null;
					for (int i = 0; i < holders.length; i++) {
						if (holders[i] != null) {
							if (!isDestroyed(holders[i])) {
								query = true;
								selector = holders[i].selector;
							}
						}
					}
					if (query) {
						// Nothing is sent when the cache time is 0, that is when nothing is cached
						// for the key.
						sendUpdatedDataQuery(selector, makeSelectorKey(selector),
								selectorClass);
					}
				}
			}
		}
	}

	private SelectorKey makeSelectorKey(Serializable selector) {
		// Two selectors of one class with equal digests share all cache entries, files and
		// callbacks.
		return new SelectorKey(properties.get(selector.getClass())
				.digestGenerator.getSelectorDigest(selector),
				SelectorKey.getSelectorClassDirectoryName(selector.getClass()));
	}

	/**
	 * @see Connection.Protocol#onDisconnected()
	 */
	@Override
	public void onDisconnected() {
	}

	/**
	 * @see Connection.Protocol#onMessageReceived(String, String,
	 *      Connection.MessageInputStream)
	 */
	@Override
	public void onMessageReceived(String node, String path,
			Connection.MessageInputStream ds) throws Exception {
		switch (path) {
		case DATA_LOADED: {
			// The message body holds the selector and then the data, read in that order.
			Serializable selector = (Serializable) ds.readObject();
			Serializable data = (Serializable) ds.readObject();

			SelectorKey selectorKey = makeSelectorKey(selector);
			Class<? extends Serializable> selectorClass = selector.getClass();

			// Clearing the pending entry lets a later miss for this key send a new query.
			Map<SelectorKey, Serializable> classPendingRequests = pendingRequestsMap
					.get(selectorClass);
			if (classPendingRequests != null) {
				classPendingRequests.remove(selectorKey);
			}

			onDataLoaded(selectorKey, selectorClass, data);
			break;
		}

		case DATA_INVALIDATE: {
			Serializable selector = (Serializable) ds.readObject();

			// false, so a resulting query does not ask the sender to reload its own cache.
			reload(selector, false);
			break;
		}
		case DATA_CLASS_INVALIDATE: {
			String className = ds.readUTF();
			// The class is resolved by name; an unknown name throws ClassNotFoundException out of
			// onMessageReceived.
			Class selectorClass = Class.forName(className);
			reload(selectorClass, false);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Caches data, updates reload flags and delivers to registered callbacks; reached from
	 * DATA_LOADED and, through handler, from local loads.
	 */
	private void onDataLoaded(
			final SelectorKey selectorKey,
			final Class<? extends Serializable> selectorClass,
			final Serializable data) {
		final SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		// If the class map already exists it is trimmed first; then the new item is added with the
		// current time and saved set to false.
		if (selectorClassProperties.memoryCacheInstances > 0) {
			synchronized (dataMap) {
				Map<SelectorKey, DataItem> classData = dataMap
						.get(selectorClass);
				if (classData == null) {
					dataMap.put(selectorClass,
							classData = new HashMap<SelectorKey, DataItem>());
				} else {
					// shrinkMemoryData saves before trimming, so items it drops are already
					// written when disk caching is on.
					shrinkMemoryData(classData,
							selectorClassProperties.memoryCacheInstances);
				}
				classData.put(selectorKey,
						new DataItem(data, System.currentTimeMillis()));
			}
		}
		if (selectorClassProperties.diskCacheInstances > 0) {
			// With no memory cache the item goes straight to disk after pruning the directory;
			// with one it is written later by save.
			if (selectorClassProperties.memoryCacheInstances == 0) {
				shrinkPersistentData(selectorClass,
						selectorClassProperties.diskCacheInstances);
				PersistantData.save(context, selectorKey.getStoreFileName(),
						data);
			} else {
				scheduleSave();
			}
		}
		// Under a class-wide reload a false per-key flag marks this key fresh again; without one
		// the per-key flag is removed. Only a change to the flags schedules a save.
		synchronized (reloadMap) {
			if (reloadClassMap.containsKey(selectorClass)) {
				Map<SelectorKey, Boolean> classReloadFlags = reloadMap
						.get(selectorClass);
				if (classReloadFlags == null) {
					reloadMap
							.put(selectorClass,
									classReloadFlags = new HashMap<SelectorKey, Boolean>());
				}
				// put returns the previous flag; unless it was already false, the change needs
				// saving.
				if (Boolean.FALSE != classReloadFlags.put(selectorKey, false)) {
					scheduleSave();
				}
			} else {
				Map<SelectorKey, Boolean> classReloadFlags = reloadMap
						.get(selectorClass);
				if (classReloadFlags != null) {
					// Example: reload(selector) stored true; when the data arrives that flag is
					// removed and a save is scheduled, while an absent flag needs no save.
					if (Boolean.TRUE == classReloadFlags.remove(selectorKey)) {
						scheduleSave();
					}
				}
			}
		}

		// Loads started by preQuery, which registers no callback, stop here.
		Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap
				.get(selectorClass);
		if (classCallbacks == null) {
			return;
		}
		final PhoneDataCallbackHolder[] holders = classCallbacks
				.get(selectorKey);
		if (holders == null) {
			return;
		}

		// Posting to handler makes callbacks run on its thread whatever thread called
		// onDataLoaded.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Non-dynamic classes have one-shot callbacks: each slot is cleared after
				// delivery, even if its context was destroyed and skipped. Dynamic slots stay for
				// later updates.
				boolean updateChangedData = selectorClassProperties.isDynamicData;
				for (int i = 0; i < holders.length; i++) {
					if (holders[i] != null) {
						if (!isDestroyed(holders[i])) {
							holders[i].callback.onDataReceived(data);
						}
						if (!updateChangedData) {
							holders[i] = null;
						}
					}
				}
			}
		});
	}

	/**
	 * @see Connection.Protocol#onChannelOpened(String, String,
	 *      com.jalnetra.wearlibrary.wear.connection.Connection.ChannelInputStream,
	 *      com.jalnetra.wearlibrary.wear.connection.Connection.ChannelOutputStream)
	 */
	@Override
	public void onChannelOpened(String node, String path,
			Connection.ChannelInputStream in,
			Connection.ChannelOutputStream out) throws Exception {
	}

	/**
	 * Each call restarts a 120000 ms (two minute) delay, so a burst of changes ends in one save
	 * two minutes after the last change.
	 */
	private void scheduleSave() {
		saveHandler.removeCallbacks(saveRunnable);
		saveHandler.postDelayed(saveRunnable, 120000);
	}

	/**
	 * Passes the class directory and the diskCacheInstances limit to
	 * PersistantData.shrinkDirectory.
	 */
	private void shrinkPersistentData(
			Class<? extends Serializable> selectorClass, int diskCacheInstances) {
		PersistantData.shrinkDirectory(context,
				SelectorKey.getSelectorClassDirectoryName(selectorClass),
				diskCacheInstances);
	}

	/**
	 * Cancels any queued delayed save because this call does its work. Only items with saved false
	 * are written and then flagged, so repeated saves write each item once.
	 */
	private void save() {
		saveHandler.removeCallbacks(saveRunnable);
		synchronized (dataMap) {
			for (Map.Entry<Class, Map<SelectorKey, DataItem>> entry : dataMap
					.entrySet()) {
				Class selectorClass = entry.getKey();
				SelectorClassProperties selectorClassProperties = properties
						.get(selectorClass);
				if (selectorClassProperties.diskCacheInstances > 0) {
					// The directory is shrunk before this class's new files are written.
					shrinkPersistentData(selectorClass,
							selectorClassProperties.diskCacheInstances);
					for (Map.Entry<SelectorKey, DataItem> dataEntry : entry
							.getValue().entrySet()) {
						DataItem dataItem = dataEntry.getValue();
						if (!dataItem.saved) {
							dataItem.saved = true;
							PersistantData.save(context, dataEntry.getKey()
									.getStoreFileName(), dataItem.data);
						}
					}
				}
			}
		}

		// Written under the same lock that onDataLoaded and reload hold while editing the flags.
		synchronized (reloadMap) {
			PersistantData.save(context, "PhoneData_reloadClassMap", reloadClassMap);
			PersistantData.save(context, "PhoneData_reloadMap", reloadMap);
		}
	}

	/**
	 * Triggers once the map has reached the limit. Example: limit 10 with 10 entries saves
	 * everything and keeps 5 entries in HashMap iteration order, not by age; onDataLoaded then
	 * adds the new item, giving 6.
	 */
	private void shrinkMemoryData(Map<SelectorKey, DataItem> classData,
			int memoryCacheInstances) {
		if (classData.size() < memoryCacheInstances) {
			return;
		}
		save();
		// keep only half of the in-memory entries
		Map<SelectorKey, DataItem> newMap = new HashMap<SelectorKey, DataItem>();
		// Integer division: limit 7 keeps 3, and limit 1 keeps 0, emptying the map before the new
		// item is added.
		final int count = memoryCacheInstances / 2;
		for (Map.Entry<SelectorKey, DataItem> entry : classData.entrySet()) {
			if (newMap.size() >= count) {
				break;
			}
			newMap.put(entry.getKey(), entry.getValue());
		}
		classData.clear();
		classData.putAll(newMap);
	}

	private <S extends Serializable> void register(Class<S> selectorClass,
			SelectorClassProperties selectorClassProperties) {
		// Registering a class again replaces its properties; the digest generator is built once
		// here from the class's declared fields.
		properties.put(selectorClass, selectorClassProperties);
		selectorClassProperties.digestGenerator = new SelectorKeyDigestGenerator(
				selectorClass);
	}

	private boolean isDestroyed(PhoneDataCallbackHolder holder) {
		// Only Activity contexts can count as destroyed; callbacks with any other context are
		// never treated as destroyed.
		return holder.callback.getContext() instanceof Activity
				&& ((Activity) holder.callback.getContext()).isDestroyed();
	}

	/**
	 * saved stays false until save writes the item; time is the load time that getCacheTime
	 * returns for staleness checks.
	 */
	private static class DataItem {
		public boolean saved;
		public Serializable data;
		public long time;

		public DataItem(Serializable data, long time) {
			this.data = data;
			this.time = time;
		}
	}

	/**
	 * Equality and hash use only the digest, not the directory; every map keyed by SelectorKey is
	 * nested per class, so keys of different classes never share a map.
	 */
	private static class SelectorKey implements Serializable {
		public static String getSelectorClassDirectoryName(
				Class<? extends Serializable> selectorClass) {
			return "PhoneData/" + selectorClass.getName();
		}

		private final long digest;
		private final String storeFileName;

		public SelectorKey(long digest, String directoryName) {
			this.digest = digest;
			// Example: digest 255 gives ".../ff"; Long.toHexString is unsigned, so a negative
			// digest gives 16 hex digits.
			storeFileName = directoryName + "/" + Long.toHexString(digest);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			SelectorKey that = (SelectorKey) o;

			if (digest != that.digest)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Keeps only the low 32 bits of the digest.
			return (int) digest;
		}

		public String getStoreFileName() {
			return storeFileName;
		}
	}

	/**
	 * Chooses once per class how selectors are digested: a fixed value for field-less classes, the
	 * value of a sole int or long field, otherwise an MD5 of the serialized selector.
	 */
	private static class SelectorKeyDigestGenerator {
		private Field digestField;
		private boolean noFields;

		public <S extends Serializable> SelectorKeyDigestGenerator(
				Class<S> selectorClass) {
			// getDeclaredFields includes static fields such as a serialVersionUID, so a class with
			// one instance field plus such a constant has two fields and uses MD5.
			Field[] fields = selectorClass.getDeclaredFields();
			if (fields.length == 0) {
				noFields = true;
			} else if (fields.length == 1) {
				Class<?> type = fields[0].getType();
				// The field is read by reflection; if that throws IllegalAccessException,
				// getSelectorDigest falls back to the MD5 digest.
				if (type == long.class || type == int.class) {
					digestField = fields[0];
				}
			}
		}

		public long getSelectorDigest(Serializable selector) {
			if (noFields) {
				// A fixed digest, so every selector of a field-less class maps to one key.
				return 10;
			}
			if (digestField != null) {
				try {
					return ((Number) digestField.get(selector)).longValue();
				} catch (IllegalAccessException e) {
				}
			}
			return getDefaultSelectorDigest(selector);
		}

		/**
		 * Equal selectors get equal digests only when their Java serialization bytes match
		 * exactly.
		 */
		private static long getDefaultSelectorDigest(Serializable selector) {
			try {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				ObjectOutputStream s = new ObjectOutputStream(bs);
				s.writeObject(selector);
				s.close();
				byte[] bytes = bs.toByteArray();

				MessageDigest mdEnc = MessageDigest.getInstance("MD5");
				mdEnc.update(bytes, 0, bytes.length);
				// BigInteger(1, ...) reads the 16 digest bytes as a positive number, and longValue
				// keeps its low 64 bits, the last 8 bytes.
				return new BigInteger(1, mdEnc.digest()).longValue();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * digestGenerator is not set by this constructor; register fills it in right after.
	 */
	private static class SelectorClassProperties {
		public SelectorClassProperties(boolean isDynamicData,
				int memoryCacheInstances, int diskCacheInstances,
				long cacheRefreshTime, ExecutionQueue queue,
				PhoneDataLoader loader) {
			this.isDynamicData = isDynamicData;
			this.memoryCacheInstances = memoryCacheInstances;
			this.diskCacheInstances = diskCacheInstances;
			this.cacheRefreshTime = cacheRefreshTime;
			this.loader = loader;
			this.queue = queue;
		}

		public boolean isDynamicData;
		public int memoryCacheInstances;
		public int diskCacheInstances;
		/**
		 * Milliseconds, compared in isOutdatedData with the age of the cached item; Long.MAX_VALUE
		 * turns the check off.
		 */
		public long cacheRefreshTime;
		public PhoneDataLoader loader;
		public ExecutionQueue queue;
		public SelectorKeyDigestGenerator digestGenerator;
	}

	/**
	 * getContext is used to skip destroyed activities and to keep one holder per context and key
	 * in addCallback.
	 */
	public interface PhoneDataCallback<D extends Serializable> {
		public Context getContext();

		/**
		 * Called when data is ready.
		 * 
		 * @param data
		 *            Data defined by the selector.
		 */
		public void onDataReceived(D data);
	}

	public abstract static class PhoneDataUpdateCallback<D extends Serializable>
			implements PhoneDataCallback<D> {

		/**
		 * Set by the static query methods before registration, then replaced after each delivery.
		 */
		private D oldData;

		public PhoneDataUpdateCallback() {
		}

		/**
		 * Example: cached A, then B loads, gives onDataUpdated(A, B); a later C gives (B, C). With
		 * a default D and nothing cached, the calls are (null, D) and then (D, B).
		 */
		@Override
		public void onDataReceived(D data) {
			onDataUpdated(oldData, data);
			oldData = data;
		}

		/**
		 * Called when data is ready.
		 * 
		 * @param oldData
		 *            Data defined by the selector passed to query method or
		 *            getted using get method just before query call.
		 * @param data
		 *            Data defined by the selector.
		 */
		public abstract void onDataUpdated(D oldData, D data);

	}

	/**
	 * canLoad runs on the caller's thread before posting; loadData runs on the class's
	 * ExecutionQueue, and an exception or null result means nothing is cached or delivered.
	 */
	public interface PhoneDataLoader<S extends Serializable, D extends Serializable> {
		public boolean canLoad(S selector);

		public D loadData(S selector, boolean initialLoad) throws Exception;
	}

	private static class PhoneDataCallbackHolder<S extends Serializable, D extends Serializable> {
		public final S selector;
		public final PhoneDataCallback<D> callback;

		public PhoneDataCallbackHolder(S selector, PhoneDataCallback<D> callback) {
			this.selector = selector;
			this.callback = callback;
		}
	}

	/**
	 * The callback is called synchronously with cached data or the default. If data is missing,
	 * flagged or stale, the holder is registered and a load or query starts; if fresh but dynamic,
	 * it is registered and asks for newer data; otherwise it is not kept.
	 */
	private <S extends Serializable, D extends Serializable> void query(
			final PhoneDataCallbackHolder<S, D> holder,
			boolean hasDefaultValue, D defaultValue) {
		S selector = holder.selector;
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class<? extends Serializable> selectorClass = selector.getClass();

		D data = getData(selectorKey, selectorClass);

		if (data != null) {
			holder.callback.onDataReceived(data);
		} else if (hasDefaultValue) {
			holder.callback.onDataReceived(defaultValue);
		}

		if (data == null || isReloadScheduledData(selectorKey, selectorClass)
				|| isOutdatedData(selectorKey, selectorClass)) {

			addCallback(selector, selectorKey, selectorClass, holder);

			// The reload flag becomes the reloadCache value sent in QUERY_DATA.
			scheduleLocalLoadOrSendQuery(selector, selectorKey, selectorClass,
					isReloadScheduledData(selectorKey, selectorClass));
		} else if (properties.get(selectorClass).isDynamicData) {
			addCallback(selector, selectorKey, selectorClass, holder);
			sendUpdatedDataQuery(selector, selectorKey, selectorClass);
		}
	}

	/**
	 * The local loader wins whenever it accepts the selector; otherwise the query goes over the
	 * connection.
	 */
	private <S extends Serializable> void scheduleLocalLoadOrSendQuery(
			final S selector, final SelectorKey selectorKey,
			final Class<? extends Serializable> selectorClass,
			boolean reloadCache) {
		SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		if (selectorClassProperties.loader != null
				&& selectorClassProperties.loader.canLoad(selector)) {
			scheduleLocalLoad(selector, selectorKey, selectorClass);
		} else {
			sendQuery(selector, selectorKey, selectorClass, reloadCache);
		}
	}

	private <S extends Serializable> void scheduleLocalLoad(final S selector,
			final SelectorKey selectorKey,
			final Class<? extends Serializable> selectorClass) {
		final SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		// queue must be set whenever loader is, since post is called on it directly.
		selectorClassProperties.queue.post(new Runnable() {

			@Override
			public void run() {
				boolean initialLoad = false;
				Serializable data = null;
				try {
					data = selectorClassProperties.loader.loadData(selector,
							initialLoad);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (data != null) {
					final Serializable loaded = data;
					// The result goes back to handler's thread before the caches are touched.
					handler.post(new Runnable() {

						@Override
						public void run() {
							onDataLoaded(selectorKey, selectorClass, loaded);
						}
					});
				}
			}
		});
	}

	private <S extends Serializable> void sendUpdatedDataQuery(
			final S selector, final SelectorKey selectorKey,
			final Class<? extends Serializable> selectorClass) {
		// The cache time tells the other side how old the local copy is; 0, meaning nothing cached
		// in memory or on disk, sends nothing.
		final long cacheTime = getCacheTime(selectorKey, selectorClass);
		if (cacheTime > 0) {
			Connection.send(context, QUERY_UPDATED_DATA,
					new Connection.MessageDataProvider() {

						@Override
						public void fillData(
								Connection.MessageOutputStream ds)
								throws IOException {
							ds.writeObject(selector);
							ds.writeLong(cacheTime);
						}
					});
		}
	}

	private <S extends Serializable, D extends Serializable> void preQuery(
			S selector) {
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class<? extends Serializable> selectorClass = selector.getClass();

		if (!hasData(selectorKey, selectorClass)
				|| isReloadScheduledData(selectorKey, selectorClass)
				|| isOutdatedData(selectorKey, selectorClass)) {
			scheduleLocalLoadOrSendQuery(selector, selectorKey, selectorClass,
					isReloadScheduledData(selectorKey, selectorClass));
		}
	}

	private <S extends Serializable, D extends Serializable> void addCallback(
			S selector, SelectorKey selectorKey,
			Class<? extends Serializable> selectorClass,
			PhoneDataCallbackHolder<S, D> holder) {
		// selector.getClass() below is the same class as selectorClass, so the lookup and the put
		// use one key.
		Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap
				.get(selectorClass);
		if (classCallbacks == null) {
			callbackMap
					.put(selector.getClass(),
							classCallbacks = new HashMap<SelectorKey, PhoneDataCallbackHolder<?, ?>[]>());
		}
		PhoneDataCallbackHolder<?, ?>[] holders = classCallbacks
				.get(selectorKey);
		if (holders == null) {
			// When all 20 slots hold other contexts, the new holder is not stored and gets no
			// later delivery.
			holders = new PhoneDataCallbackHolder[20];
			classCallbacks.put(selectorKey, holders);
		}

		boolean reset = false;
		// A holder with the same context replaces the earlier one, so repeated queries from one
		// activity do not stack callbacks.
		for (int i = 0; i < holders.length; i++) {
			PhoneDataCallbackHolder<?, ?> h = holders[i];
			if (h != null
					&& h.callback.getContext() == holder.callback.getContext()) {
				holders[i] = holder;
				reset = true;
				break;
			}
		}
		if (!reset) {
			for (int i = 0; i < holders.length; i++) {
				if (holders[i] == null) {
					holders[i] = holder;
					break;
				}
			}
		}
	}

	private <S extends Serializable, D extends Serializable> void sendQuery(
			final S selector, final SelectorKey selectorKey,
			final Class<? extends Serializable> selectorClass,
			final boolean reloadCache) {
		// A pending key is not resent, so several misses before the answer send one message; the
		// reloadCache of the later calls is not sent.
		Map<SelectorKey, Serializable> classPendingRequests = pendingRequestsMap
				.get(selectorClass);
		if (classPendingRequests == null
				|| !classPendingRequests.containsKey(selectorKey)) {
			if (classPendingRequests == null) {
				pendingRequestsMap
						.put(selectorClass,
								classPendingRequests = new HashMap<SelectorKey, Serializable>());
			}
			classPendingRequests.put(selectorKey, selector);
			Connection.send(context, QUERY_DATA,
					new Connection.MessageDataProvider() {

						@Override
						public void fillData(
								Connection.MessageOutputStream ds)
								throws IOException {
							ds.writeObject(selector);
							ds.writeBoolean(reloadCache);
						}
					});
		}
	}

	/**
	 * Marks the key true and schedules a save, so later query or preQuery calls load it again;
	 * dynamic classes with a live callback load at once.
	 */
	private <S extends Serializable> void reload(S selector,
			boolean sendReloadCache) {
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class<? extends Serializable> selectorClass = selector.getClass();

		// Drops all pending requests of the class, not only this key's.
		pendingRequestsMap.remove(selectorClass);

		synchronized (reloadMap) {
			Map<SelectorKey, Boolean> classReloadFlags = reloadMap
					.get(selectorClass);
			if (classReloadFlags == null) {
				reloadMap
						.put(selectorClass,
								classReloadFlags = new HashMap<SelectorKey, Boolean>());
			}
			classReloadFlags.put(selectorKey, true);
		}

		scheduleSave();

		if (properties.get(selectorClass).isDynamicData) {
			Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap
					.get(selectorClass);
			if (classCallbacks == null) {
				return;
			}
			PhoneDataCallbackHolder<?, ?>[] holders = classCallbacks
					.get(selectorKey);
			if (holders == null) {
				return;
			}

			boolean requery = false;
			for (int i = 0; i < holders.length; i++) {
				if (holders[i] != null && !isDestroyed(holders[i])) {
					requery = true;
				}
			}
			if (requery) {
				scheduleLocalLoadOrSendQuery(selector, selectorKey,
						selectorClass, sendReloadCache);
			}
		}
	}

	/**
	 * Sets the class mark and removes per-key flags, so every key counts as reload-scheduled until
	 * its data arrives and stores a false flag.
	 */
	private <S extends Serializable> void reload(Class<S> selectorClass,
			boolean sendReloadCache) {
		pendingRequestsMap.remove(selectorClass);

		synchronized (reloadMap) {
			reloadClassMap.put(selectorClass, true);
			reloadMap.remove(selectorClass);
		}

		scheduleSave();

		if (properties.get(selectorClass).isDynamicData) {
			Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> classCallbacks = callbackMap
					.get(selectorClass);
			if (classCallbacks == null) {
				return;
			}
			for (Map.Entry<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> entry : classCallbacks
					.entrySet()) {

				PhoneDataCallbackHolder<?, ?>[] holders = entry.getValue();

				boolean requery = false;
				Serializable selector = null;
				for (int i = 0; i < holders.length; i++) {
					if (holders[i] != null && !isDestroyed(holders[i])) {
						requery = true;
						selector = holders[i].selector;
					}
				}
				if (requery) {
					SelectorKey selectorKey = entry.getKey();
					scheduleLocalLoadOrSendQuery(selector, selectorKey,
							selectorClass, sendReloadCache);
				}
			}
		}
	}

	/**
	 * A per-key flag wins over the class mark. Example: class marked and key false gives false;
	 * class marked with no key entry gives true.
	 */
	private <S extends Serializable> boolean isReloadScheduledData(
			SelectorKey selectorKey, Class<?> selectorClass) {
		Map<SelectorKey, Boolean> classReloadFlags = reloadMap
				.get(selectorClass);
		if (classReloadFlags != null) {
			Boolean flag = classReloadFlags.get(selectorKey);
			if (flag != null) {
				return flag;
			}
		}
		Boolean flag = reloadClassMap.get(selectorClass);
		return flag != null ? flag : false;
	}

	/**
	 * Nothing cached (time 0) is not outdated; getData and hasData handle that case. Example:
	 * refresh 60000 with data cached 61000 ms ago gives true.
	 */
	private boolean isOutdatedData(SelectorKey selectorKey,
			Class<? extends Serializable> selectorClass) {
		SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		if (selectorClassProperties.cacheRefreshTime == Long.MAX_VALUE) {
			return false;
		}
		long cacheTime = getCacheTime(selectorKey, selectorClass);
		if (cacheTime == 0) {
			return false;
		}
		return System.currentTimeMillis() - cacheTime > selectorClassProperties.cacheRefreshTime;
	}

	/**
	 * Memory item time first, else the value of PersistantData.getLastModifiedTime for the store
	 * file, else 0 when the class has no disk cache.
	 */
	private long getCacheTime(SelectorKey selectorKey,
			Class<? extends Serializable> selectorClass) {
		SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		if (selectorClassProperties.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> classData = dataMap.get(selectorClass);
			if (classData != null) {
				DataItem item = classData.get(selectorKey);
				if (item != null) {
					return item.time;
				}
			}
		}
		if (selectorClassProperties.diskCacheInstances > 0) {
			return PersistantData.getLastModifiedTime(context,
					selectorKey.getStoreFileName());
		} else {
			return 0;
		}
	}

	private <S extends Serializable, D extends Serializable> D getData(
			S selector, D defaultValue) {
		D data = getData(makeSelectorKey(selector), selector.getClass());
		if (data == null) {
			data = defaultValue;
		}
		return data;
	}

	/**
	 * Disk hits are not copied into memory, so each later lookup that misses memory reads the file
	 * again.
	 */
	private <D extends Serializable> D getData(SelectorKey selectorKey,
			Class<? extends Serializable> selectorClass) {
		SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		if (selectorClassProperties.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> classData = dataMap.get(selectorClass);
			if (classData != null) {
				DataItem item = classData.get(selectorKey);
				if (item != null) {
					return (D) item.data;
				}
			}
		}
		if (selectorClassProperties.diskCacheInstances > 0) {
			Serializable data = PersistantData.load(context,
					selectorKey.getStoreFileName(), (Serializable) null);
			if (data != null) {
				return (D) data;
			}
		}
		return null;
	}

	/**
	 * Mirrors getData but only checks that an item or file exists, without reading it.
	 */
	private boolean hasData(SelectorKey selectorKey,
			Class<? extends Serializable> selectorClass) {
		SelectorClassProperties selectorClassProperties = properties
				.get(selectorClass);
		if (selectorClassProperties.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> classData = dataMap.get(selectorClass);
			if (classData != null) {
				DataItem item = classData.get(selectorKey);
				if (item != null) {
					return true;
				}
			}
		}
		if (selectorClassProperties.diskCacheInstances > 0) {
			return PersistantData.exists(context,
					selectorKey.getStoreFileName());
		}
		return false;
	}

}
