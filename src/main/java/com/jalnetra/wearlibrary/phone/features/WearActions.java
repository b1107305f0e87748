/*
 * Sends Serializable actions from the phone to the watch. The static execute finds the instance
 * registered with Connection for this class and forwards to the private execute. That method sends
 * the action on "/wearaction_execute" using the context stored by init. Incoming messages,
 * connections and channels are ignored.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.Serializable;

public class WearActions implements Connection.Protocol {
    private Context context;

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onMessageReceived(String sender, String path, Connection.MessageInputStream in) throws Exception {

    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }

    public static void execute(Context context, Serializable action) {
        Connection.get(context, WearActions.class).execute(action);
    }

    private void execute(Serializable action) {
        Connection.send(context, "/wearaction_execute", action);
    }
}
