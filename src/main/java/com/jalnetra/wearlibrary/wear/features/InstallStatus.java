package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Answers the phone's "/ping": any message from the watch tells the phone that the watch app is
 * installed and connected.
 */
public class InstallStatus implements Connection.Protocol {
    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String node, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
        case "/ping":
            Connection.sendTo(context, node, "/pong");
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
