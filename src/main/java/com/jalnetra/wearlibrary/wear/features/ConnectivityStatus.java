/*
 * Holds one flag, whether the phone is on Wi-Fi, taken from the fifth field of each
 * "/connectivity_update". checkConnectivity queues a one-shot callback on the handler and sends
 * "/connectivity_query"; the next update then calls and clears every queued callback on that
 * handler's thread. hasPhoneWifi reads the stored flag, which is false until the first update
 * arrives.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's network state as last reported by "/connectivity_update". checkConnectivity asks the
 * phone for a fresh report and calls back once it arrives.
 */
public class ConnectivityStatus implements Connection.Protocol {
    public interface ConnectivityCallback {
        void onConnectivityChanged();
    }

    private Handler handler;
    private List<ConnectivityCallback> callbacks = new ArrayList<>();
    private boolean isWifiConnected;

    @Override
    public void init(Context context, Connection connection) {
        // Handler() binds to the looper of the thread running init; callbacks is only touched from
        // runnables posted to it, so the list is used from one thread.
        this.handler = new Handler();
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
        case "/connectivity_update":
            // network type, telephony network type, wifi and mobile signal strength: nothing here reads them
            for (int i = 0; i < 4; i++) {
                // The four ints must still be read, in the phone's write order, to reach the
                // boolean.
                ds.readInt();
            }
            isWifiConnected = ds.readBoolean();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Copying then clearing makes each callback fire once per update; one added
                    // from inside a callback waits for the next update.
                    List<ConnectivityCallback> called = new ArrayList<>(callbacks);
                    callbacks.clear();
                    for (ConnectivityCallback callback : called) {
                        callback.onConnectivityChanged();
                    }
                }
            });
            break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public static void checkConnectivity(Context context, final ConnectivityCallback callback) {
        final ConnectivityStatus status = Connection.get(context, ConnectivityStatus.class);
        // The add is posted before the query is sent, so it is queued ahead of the post the
        // reply's update makes.
        status.handler.post(new Runnable() {
            @Override
            public void run() {
                status.callbacks.add(callback);
            }
        });
        Connection.send(context, "/connectivity_query");
    }

    public static boolean hasPhoneWifi(Context context) {
        return Connection.get(context, ConnectivityStatus.class).isWifiConnected;
    }
}
