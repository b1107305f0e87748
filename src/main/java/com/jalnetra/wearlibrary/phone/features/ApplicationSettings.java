package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * The ApplicationSettings Connection.Protocol allows synchronising
 * all <code>SharedPreferences</code> you use in your application
 * on the phone with the Android Wear application.
 * 
 * This allows you to store settings in application
 * preferences on the phone and then reuse them
 * on Android Wear devices. Changes to settings
 * on the Android Wear device will be automatically
 * saved back to phone.
 */
public class ApplicationSettings implements Connection.Protocol {

	private Context context;

	@Override
	public void init(Context context, Connection conn) {
		this.context = context;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onMessageReceived(String fromNode, String action,
			Connection.MessageInputStream ds) throws Exception {
		switch (action) {
		case "/settings_get":
			String preferencesFileName = ds.readUTF();
			long version = ds.readLong();
			// The preferences are sent only when the version the watch reports differs from the
			// stored one. A matching version means the watch copy is current. A file that has no
			// "__sync_version" key reads as version 1.
			if (version != getSyncVersion(preferencesFileName)) {
				sendPreferences(fromNode, preferencesFileName);
			}
			break;
		case "/settings_changed":
			preferencesFileName = ds.readUTF();
			String prefName = ds.readUTF();
			Object value = ds.readObject();
			SharedPreferences prefs = getPrefs(preferencesFileName);
			// Only String, Boolean, Integer and Set values are stored. A value of any other type
			// is dropped, but onChangePreferences still runs below and bumps the version.
			if (value instanceof String) {
				prefs.edit().putString(prefName, (String) value).commit();
			} else if (value instanceof Boolean) {
				prefs.edit().putBoolean(prefName, (Boolean) value).commit();
			} else if (value instanceof Integer) {
				prefs.edit().putInt(prefName, (Integer) value).commit();
			} else if (value instanceof Set) {
				prefs.edit().putStringSet(prefName, (Set<String>) value)
						.commit();
			}
			// This bumps the version and sends the whole file out again. The watch that reported
			// the change gets the new version this way.
			this.onChangePreferences(preferencesFileName, prefName);
			break;
		}
	}

	@Override
	public void onChannelOpened(String fromNode, String action,
			Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
	}

	private long getSyncVersion(String preferencesFileName) {
		// The default of 1 matches the value sendPreferences writes when the key is missing.
		return getPrefs(preferencesFileName).getLong("__sync_version", 1);
	}

	/**
	 * A stored 3 becomes 4. A missing key reads as 1, so it is written as 2.
	 */
	private void increaseSyncVersion(String preferencesFileName) {
		getPrefs(preferencesFileName)
				.edit()
				.putLong("__sync_version",
						getSyncVersion(preferencesFileName) + 1).commit();
	}

	/**
	 * Must be called when changing preferences programmatically to ensure
	 * the changes will be synced to Android Wear devices.
	 */
	public void onChangePreferences(String preferencesFileName, String key) {
		// Writing "__sync_version" itself must not trigger another bump and send. setDefaultValues
		// passes a null key, which counts as a change.
		if (!"__sync_version".equals(key)) {
			this.increaseSyncVersion(preferencesFileName);
			this.sendPreferences(null, preferencesFileName);
		}
	}

	/**
	 * Must be used to set default preferences values, so they will also be sent
	 * to the wearable instead of just the default phone values.
	 */
	public void setDefaultValues(String preferencesFileName, int preferencesXml) {
		// A one-element array lets the anonymous listener set a flag that this method reads after
		// the listener is removed.
		final boolean[] changed = { false };
		SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				changed[0] = true;
			}
		};
		SharedPreferences prefs = getPrefs(preferencesFileName);
		try {
			// The listener is registered only while defaults are applied, so only writes made by
			// setDefaultValues set the flag. The finally block removes it even if applying the
			// defaults throws.
			prefs.registerOnSharedPreferenceChangeListener(listener);
			// A null or empty name selects the default preferences, the same rule getPrefs uses.
			if (preferencesFileName == null
					|| preferencesFileName.length() == 0) {
				PreferenceManager.setDefaultValues(this.context,
						preferencesXml, true);
			} else {
				PreferenceManager.setDefaultValues(this.context,
						preferencesFileName, Context.MODE_PRIVATE, preferencesXml, true);
			}
		} finally {
			prefs.unregisterOnSharedPreferenceChangeListener(listener);
		}
		// Sync only if at least one default value was actually written.
		if (changed[0]) {
			this.onChangePreferences(preferencesFileName, null);
		}
	}

	private void sendPreferences(String toNode, final String preferencesFileName) {
		SharedPreferences prefs = getPrefs(preferencesFileName);
		// This guarantees that the map sent always carries "__sync_version" alongside the values.
		if (!prefs.contains("__sync_version")) {
			prefs.edit().putLong("__sync_version", 1).commit();
		}
		final Map<String, ?> map = prefs.getAll();
		Connection.sendTo(context, toNode, "/settings_update",
				new Connection.MessageDataProvider() {
					@Override
					public void fillData(Connection.MessageOutputStream ds)
							throws IOException {
						// A null name goes out as "". getPrefs treats "" and null alike.
						ds.writeUTF(preferencesFileName == null ? ""
								: preferencesFileName);
						ds.writeObject(map);
					}
				});
	}

	private SharedPreferences getPrefs(String preferencesFileName) {
		// A null or empty name means the app's default SharedPreferences. Any other name opens a
		// private file with that name.
		return preferencesFileName == null
				|| preferencesFileName.length() == 0 ? PreferenceManager
				.getDefaultSharedPreferences(this.context) : this.context
				.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
	}

	/**
	 * Call this when a vibration demonstration should trigger on the Android
	 * Wear device.
	 */
	public void onVibrationSettingChanged(final String pattern) {
		Connection.send(context, "/settings_demo_vibration",
				new Connection.MessageDataProvider() {
					@Override
					public void fillData(Connection.MessageOutputStream ds)
							throws IOException {
						ds.writeUTF(pattern);
					}
				});
	}

	/**
	 * Call this when an audio demonstration should trigger on the Android Wear
	 * device.
	 */
	public void onSoundSettingChanged(final String soundResource,
			final String volume) {
		Connection.send(context, "/settings_demo_sound",
				new Connection.MessageDataProvider() {
					@Override
					public void fillData(Connection.MessageOutputStream ds)
							throws IOException {
						ds.writeUTF(soundResource);
						ds.writeUTF(volume);
					}
				});
	}

}
