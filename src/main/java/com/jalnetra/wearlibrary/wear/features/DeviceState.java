package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Tells the phone that the watch is active when the phone is reached. The phone's
 * "/device_phone_on" and "/device_phone_active" need nothing from the watch app.
 */
public class DeviceState implements Connection.Protocol {
    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
        Connection.send(context, "/device_watch_active");
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
