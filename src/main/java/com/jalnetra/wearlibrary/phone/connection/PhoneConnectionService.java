/*
 * Receives Wearable data-layer callbacks (incoming messages, newly opened channels and a peer
 * connecting). It hands each one to the Connection that Connection.instance returns for this
 * service's context, which does all the handling.
 */
package com.jalnetra.wearlibrary.phone.connection;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class PhoneConnectionService extends WearableListenerService
{
    @Override
    public void onMessageReceived(
        MessageEvent messageEvent)
    {
        Connection.instance(this).onMessageReceived(messageEvent);
    }

    @Override
    public void onChannelOpened(
        Channel channel)
    {
        Connection.instance(this).onChannelOpened(channel);
    }

    @Override
    public void onPeerConnected(
        Node peer)
    {
        Connection.instance(this).onConnected();
    }
}
