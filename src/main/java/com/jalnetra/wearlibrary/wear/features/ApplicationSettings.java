package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The watch copy of the phone's SharedPreferences (see the phone's ApplicationSettings). Registered
 * files are asked for with their "__sync_version" whenever the phone is reached; every
 * "/settings_update" writes the phone's values into the watch copy of that file. Changes made on
 * the watch go to the phone, which stores them and sends the file back.
 */
public class ApplicationSettings implements Connection.Protocol {
    private Context context;
    private Set<String> registered = new HashSet<>();

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        registered.add("");
    }

    @Override
    public void onConnected() {
        for (String preferencesFileName : registered) {
            requestPreferences(preferencesFileName);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
        case "/settings_update":
            String preferencesFileName = ds.readUTF();
            Map<String, ?> map = (Map<String, ?>) ds.readObject();
            SharedPreferences.Editor editor = getPrefs(preferencesFileName).edit();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                }
            }
            editor.commit();
            break;
        case "/settings_demo_vibration":
            VibrationAndSound.playPattern(context, ds.readUTF());
            break;
        case "/settings_demo_sound":
            String sound = ds.readUTF();
            VibrationAndSound.playSound(context, sound, ds.readUTF());
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    /**
     * Keeps the given file in sync with the phone ("" is the default preferences).
     */
    public void registerPreferences(String preferencesFileName) {
        if (registered.add(preferencesFileName)) {
            requestPreferences(preferencesFileName);
        }
    }

    /**
     * Sends a change made on the watch to the phone.
     */
    public void onPreferenceChanged(final String preferencesFileName, final String key, final Object value) {
        Connection.send(context, "/settings_changed", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(preferencesFileName);
                ds.writeUTF(key);
                ds.writeObject(value);
            }
        });
    }

    private void requestPreferences(final String preferencesFileName) {
        // A file the phone never sent has version 0, which differs from any version the phone has.
        final long version = getPrefs(preferencesFileName).getLong("__sync_version", 0);
        Connection.send(context, "/settings_get", new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeUTF(preferencesFileName);
                ds.writeLong(version);
            }
        });
    }

    private SharedPreferences getPrefs(String preferencesFileName) {
        return preferencesFileName.length() == 0 ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }
}
