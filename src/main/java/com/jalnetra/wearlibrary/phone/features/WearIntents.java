/*
 * Handles one kind of watch message on the phone. For "/wear_apps_grant_permission", it reads a
 * package name and then a URI, in that order, and grants that package read access to the URI. It
 * uses the context stored by init. Other paths, connections and channels are ignored.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.wearlibrary.phone.connection.Connection;

public class WearIntents implements Connection.Protocol {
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
        switch (path) {
            case "/wear_apps_grant_permission": {
                String packageName = in.readUTF();
                Uri uri = in.readUri();
                // Only the read flag is granted, so the receiving package cannot write through
                // this URI.
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
