/*
 * Caches files that the phone streams to the watch, keyed by an arbitrary serializable selector,
 * and reports each selector's state (not loading, loading with a percentage, loaded) to registered
 * callbacks. A caller usually registers with queryState, then calls load, which marks the key as
 * loading and sends the selector to the phone. The data arrives later as a channel on the
 * data-stream path and is written on a background thread to a temporary file that is renamed into
 * place. Progress and completion are posted to the handler created in init. Every selector becomes
 * a SelectorKey through a per-class digest generator, and that key also fixes the storage path.
 * remove cancels a running stream, because the writer stops once the key leaves loadingSet.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhoneDataStream implements Connection.Protocol
{
	/**
	 * Path of the request message sent by load; DATA_STREAM is the channel path on which the file
	 * bytes come back.
	 */
	private static final String OPEN_DATA_STREAM = "/phonedatastream_open_stream";
	private static final String DATA_STREAM = "/phonedatastream_stream";

	private Context context;
	private Handler handler;
	/**
	 * One generator per concrete selector class, created on first use in makeSelectorKey and
	 * reused after that.
	 */
	private Map<Class, SelectorKeyDigestGenerator> digestGenerators = new HashMap<>();
	/**
	 * Each key gets a fixed array of 20 slots; a null entry is a free or cleared slot.
	 */
	private Map<SelectorKey, PhoneDataStreamCallback[]> callbackMap = new HashMap<>();
	/**
	 * Keys whose load was requested and not yet removed. It is shared with the streaming thread,
	 * which polls it to detect cancellation, hence the synchronized wrapper.
	 */
	private Set<SelectorKey> loadingSet = Collections.synchronizedSet(new HashSet<SelectorKey>());

	/**
	 * getContext is used both to keep one callback per context and to skip callbacks whose
	 * Activity has been destroyed.
	 */
	public interface PhoneDataStreamCallback
	{
		void isNotLoading();
		void isLoading(int percentage);
		void isLoaded(File file);
		Context getContext();
	}

	/**
	 * Each static entry point looks up the protocol instance through Connection.get and delegates
	 * to the private method of the same name.
	 */
	public static <S extends Serializable> void queryState(Context context,
		S selector, PhoneDataStreamCallback callback)
	{
		Connection.get(context, PhoneDataStream.class).queryState(selector, callback);
	}

	public static <S extends Serializable> boolean isLoaded(Context context, S selector)
	{
		return Connection.get(context, PhoneDataStream.class).isLoaded(selector);
	}

	public static <S extends Serializable> File getFile(Context context, S selector)
	{
		return Connection.get(context, PhoneDataStream.class).getFile(selector);
	}

	public static <S extends Serializable> void load(Context context, S selector)
	{
		Connection.get(context, PhoneDataStream.class).load(selector);
	}

	public static <S extends Serializable> void remove(Context context, S selector)
	{
		Connection.get(context, PhoneDataStream.class).remove(selector);
	}


	@Override
	public void init(Context context, Connection conn)
	{
		// The context must be the Application, since it is cast to Application to register
		// lifecycle callbacks. The no-argument Handler binds to the calling thread's Looper, so
		// every progress and result callback later runs on that thread.
		this.context = context;
		this.handler = new Handler();

		((Application) context).registerActivityLifecycleCallbacks(
			new Application.ActivityLifecycleCallbacks()
			{
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState)
				{
				}

				@Override
				public void onActivityStarted(Activity activity)
				{
				}

				@Override
				public void onActivityResumed(Activity activity)
				{
				}

				@Override
				public void onActivityPaused(Activity activity)
				{
				}

				@Override
				public void onActivityStopped(Activity activity)
				{
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState)
				{
				}

				@Override
				public void onActivityDestroyed(Activity activity)
				{
					// When any activity is destroyed, slots whose callback belongs to a destroyed
					// Activity are cleared. This drops the references and frees the slots for
					// addCallback.
					for(PhoneDataStreamCallback[] callbacks : callbackMap.values())
					{
						for(int i = 0; i < callbacks.length; i++)
						{
							if(callbacks[i] != null && isDestroyed(callbacks[i]))
								callbacks[i] = null;
						}
					}
				}
			});
	}

	@Override
	public void onConnected()
	{
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onMessageReceived(String node, String path,
		Connection.MessageInputStream ds) throws Exception
	{
	}

	@Override
	public void onChannelOpened(String node, String path, final Connection.ChannelInputStream in,
		Connection.ChannelOutputStream out) throws Exception
	{
		// Only the data-stream path is handled; channels opened on any other path are ignored.
		switch(path)
		{
			case DATA_STREAM:
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Serializable selector = null;
					try
					{
						// Expected stream layout: a serialized selector, then a long byte count,
						// then exactly that many bytes.
						selector = (Serializable) in.readObject();
						final SelectorKey selectorKey = makeSelectorKey(selector);
						final File file = getFile(selectorKey);
						file.getParentFile().mkdirs();

						// Bytes go to a ".tmp" sibling, so the final name, which isLoaded and
						// queryState check, only ever appears after a rename.
						File tmpFile = new File(file.getPath() + ".tmp");

						try(FileOutputStream out = new FileOutputStream(tmpFile))
						{
							long len = in.readLong();
							long written = 0;
							byte[] buf = new byte[2000];
							int read = 0;
							int percentage = -1;
							// Each read asks for at most the bytes still owed. The loop therefore
							// stops exactly at len, or earlier when read returns -1. With len 0 it
							// never runs, and an empty file is stored.
							while(written < len && (read = in.read(buf, 0, (int) Math.min(buf.length, len - written))) != -1)
							{
								out.write(buf, 0, read);
								written += read;
								// Example: with len 5000 and 2000-byte reads, the percentages are
								// 40, 80 and 100. A callback is posted only when this integer
								// value changes.
								int newPercentage = (int)(100 * written / len);
								if(newPercentage == percentage) continue;
								percentage = newPercentage;

								// Cancellation check. After remove, the loop breaks without an
								// exception, so the partial file is still renamed and is then
								// deleted by the else branch below.
								if(!loadingSet.contains(selectorKey)) break;

								final int finalPercentage = percentage;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// The array is read when the post runs, so callbacks added
										// after the post was queued also receive the update.
										PhoneDataStreamCallback[] callbacks = callbackMap.get(selectorKey);
										if(callbacks != null)
										{
											for(PhoneDataStreamCallback callback : callbacks)
											{
												if(isDestroyed(callback)) continue;
												callback.isLoading(finalPercentage);
											}
										}
									}
								});
							}
							// Closed explicitly so the data is flushed before the rename; the
							// second close from try-with-resources has no effect on an already
							// closed FileOutputStream.
							out.close();
							// A short stream skips the rename. The finally block removes the temp
							// file, and the catch below posts remove so callbacks hear
							// isNotLoading.
							if(read == -1) throw new IOException("Premature EOF encountered");

							// If the rename does not succeed, the finally block deletes the temp
							// file and the exists check below posts nothing.
							tmpFile.renameTo(file);
						}
						finally
						{
							if(tmpFile.exists())
							{
								tmpFile.delete();
							}
						}

						if(file.exists())
						{
							// The key is still present only if no remove happened during or after
							// the transfer; otherwise the stored file is discarded.
							if(loadingSet.contains(selectorKey))
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										PhoneDataStreamCallback[] callbacks = callbackMap.get(selectorKey);
										if(callbacks != null)
										{
											for(PhoneDataStreamCallback callback : callbacks)
											{
												if(isDestroyed(callback)) continue;
												callback.isLoaded(file);
											}
										}
									}
								});
							}
							else
							{
								file.delete();
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// selector stays null when reading it failed, and then there is no key to
						// reset.
						final Serializable failed = selector;
						if(failed != null) handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								remove(failed);
							}
						});
					}
				}
			}).start();
			break;
		}
	}

	private <S extends Serializable> void queryState(S selector, PhoneDataStreamCallback callback)
	{
		// The callback is registered before the state is reported, so any later progress posts
		// reach it. The current state is delivered synchronously: a stored file wins over a
		// running load, and a running load always reports 0 here until the next real percentage is
		// posted.
		SelectorKey selectorKey = makeSelectorKey(selector);
		addCallback(selectorKey, callback);

		File file = getFile(selectorKey);
		if(file.exists())
		{
			callback.isLoaded(file);
		}
		else if(loadingSet.contains(selectorKey))
		{
			callback.isLoading(0);
		}
		else
		{
			callback.isNotLoading();
		}
	}

	private void addCallback(SelectorKey selectorKey, PhoneDataStreamCallback callback)
	{
		// Callbacks are deduplicated by identity of their context: a second callback from the same
		// context is ignored and the first stays registered. When all 20 slots are occupied the
		// callback is not stored, though queryState still reports to it once.
		PhoneDataStreamCallback[] callbacks = callbackMap.get(selectorKey);
		if(callbacks == null)
		{
			callbackMap.put(selectorKey, callbacks = new PhoneDataStreamCallback[20]);
		}

		for(int i = 0; i < callbacks.length; i++)
		{
			if(callbacks[i] == null) continue;
			if(callbacks[i].getContext() == callback.getContext()) return;
		}

		for(int i = 0; i < callbacks.length; i++)
		{
			if(callbacks[i] == null) { callbacks[i] = callback; return; }
		}
	}

	private <S extends Serializable> boolean isLoaded(S selector)
	{
		// Checks only the final file name, so a download in progress (still under ".tmp") reads as
		// not loaded.
		return getFile(selector).exists();
	}

	private <S extends Serializable> File getFile(S selector)
	{
		return getFile(makeSelectorKey(selector));
	}

	private File getFile(SelectorKey selectorKey)
	{
		// Resulting path: filesDir/PhoneDataStream/<selector class name>/<digest in hex>; for
		// example, digest 255 is stored as "ff".
		return new File(context.getFilesDir().getPath()
			+ "/" + selectorKey.getStoreFileName());
	}

	private <S extends Serializable> void load(S selector)
	{
		SelectorKey selectorKey = makeSelectorKey(selector);
		// A second load while one is running does nothing. A selector whose file already exists is
		// not checked here and is requested again.
		if(loadingSet.contains(selectorKey)) return;
		loadingSet.add(selectorKey);

		PhoneDataStreamCallback[] callbacks = callbackMap.get(selectorKey);
		if(callbacks != null)
		{
			for(PhoneDataStreamCallback callback : callbacks)
			{
				if(isDestroyed(callback)) continue;
				callback.isLoading(0);
			}
		}

		Connection.send(context, OPEN_DATA_STREAM, selector);
	}

	/**
	 * Null counts as destroyed so that loops skip empty slots; contexts that are not an Activity
	 * never count as destroyed.
	 */
	private boolean isDestroyed(PhoneDataStreamCallback callback)
	{
		return callback == null
			|| (callback.getContext() instanceof Activity
			&& ((Activity)callback.getContext()).isDestroyed());
	}

	private <S extends Serializable> void remove(S selector)
	{
		SelectorKey selectorKey = makeSelectorKey(selector);
		// Removing the key also makes a running stream loop stop at its next percentage change.
		// Any stored file is deleted afterward.
		loadingSet.remove(selectorKey);

		PhoneDataStreamCallback[] callbacks = callbackMap.get(selectorKey);
		if(callbacks != null)
		{
			for(PhoneDataStreamCallback callback : callbacks)
			{
				if(isDestroyed(callback)) continue;
				callback.isNotLoading();
			}
		}

		getFile(selectorKey).delete();
	}

	private SelectorKey makeSelectorKey(Serializable selector)
	{
		Class<? extends Serializable> selectorClass = selector.getClass();

		if(!digestGenerators.containsKey(selectorClass))
		{
			digestGenerators.put(selectorClass,
				new SelectorKeyDigestGenerator(selectorClass));
		}
		// Example: a selector class with one int field holding 7 gets digest 7. Selectors of
		// different classes that share a digest stay apart because the class name is part of the
		// directory.
		long digest = digestGenerators.get(selectorClass).getSelectorDigest(selector);

		return new SelectorKey(digest,
			SelectorKey.getSelectorClassDirectoryName(selectorClass));
	}

	private static class SelectorKey
	{
		private final long digest;
		private final String storeFileName;

		public static String getSelectorClassDirectoryName(Class<? extends Serializable> selectorClass)
		{
			return "PhoneDataStream/" + selectorClass.getName();
		}

		public SelectorKey(long digest, String directoryName)
		{
			this.digest = digest;
			this.storeFileName = directoryName + "/" + Long.toHexString(digest);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SelectorKey that = (SelectorKey) o;

			// The file name is built from the digest and the class directory, so equal keys always
			// share one storage path.
			return digest == that.digest && storeFileName.equals(that.storeFileName);
		}

		@Override
		public int hashCode()
		{
			// Keeps the low 32 bits of the digest, which is consistent with equals because equal
			// keys have equal digests.
			return (int) digest;
		}

		public String getStoreFileName() { return storeFileName; }
	}

	private static class SelectorKeyDigestGenerator
	{
		private boolean noFields;
		private Field digestField;

		public <S extends Serializable> SelectorKeyDigestGenerator(Class<S> selectorClass)
		{
			// The strategy is chosen once per class. getDeclaredFields also counts static fields,
			// so a class declaring serialVersionUID is never treated as having no fields.
			Field[] fields = selectorClass.getDeclaredFields();
			if(fields.length == 0) noFields = true;
			else if(fields.length == 1)
			{
				Class<?> type = fields[0].getType();
				if(type == long.class || type == int.class)
				{
					// If this field is not accessible from here, get throws IllegalAccessException
					// and the digest falls back to hashing the serialized object.
					digestField = fields[0];
				}
			}
		}

		public long getSelectorDigest(Serializable selector)
		{
			long digest;
			// With no declared fields, every instance of the class shares this one fixed digest
			// and therefore one file.
			if(noFields) digest = 10;
			else if(digestField != null)
			{
				// An int value is widened to long. A negative value gives a negative digest, which
				// Long.toHexString prints in two's complement, so -1 becomes "ffffffffffffffff".
				try { return ((Number) digestField.get(selector)).longValue(); }
				catch(IllegalAccessException e) { digest = getDefaultSelectorDigest(selector); }
			}
			else digest = getDefaultSelectorDigest(selector);
			return digest;
		}

		private static long getDefaultSelectorDigest(Serializable selector)
		{
			try
			{
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
				objectStream.writeObject(selector);
				objectStream.close();
				byte[] bytes = byteStream.toByteArray();
				MessageDigest mdEnc = MessageDigest.getInstance("MD5");
				mdEnc.update(bytes, 0, bytes.length);
				// The signum of 1 makes the 128-bit MD5 value non-negative, and longValue keeps
				// only its low 64 bits.
				return new BigInteger(1, mdEnc.digest()).longValue();
			}
			catch(IOException e) { throw new RuntimeException(e); }
			catch(NoSuchAlgorithmException e) { throw new RuntimeException(e); }
		}
	}
}
