package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * The watch copy of the phone's licence flag. It is asked for when the phone is reached and kept in
 * the "Licenses" preferences; the phone also pushes every change.
 */
public class LicenseState implements Connection.Protocol {
    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
        Connection.send(context, "/license_query");
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
        case "/license_update":
            context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit()
                    .putBoolean("Licensed", ds.readBoolean()).commit();
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public static boolean isFullVersion(Context context) {
        return context.getSharedPreferences("Licenses", Context.MODE_PRIVATE).getBoolean("Licensed", false);
    }
}
