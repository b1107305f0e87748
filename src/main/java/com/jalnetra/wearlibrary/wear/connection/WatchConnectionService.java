/*
 * Passes message, channel, connect and disconnect events from the Wearable listener service
 * straight to Connection.instance(this), which lives as long as this service context. Messages and
 * channels carry their event object along.
 */
package com.jalnetra.wearlibrary.wear.connection;

import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Hands every Wearable event to the watch Connection for this service context, like the phone's
 * PhoneConnectionService.
 */
public class WatchConnectionService extends WearableListenerService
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
        // The peer Node is dropped here and in onPeerDisconnected; Connection learns only that a
        // peer came or went.
        Connection.instance(this).onConnected();
    }

    @Override
    public void onPeerDisconnected(
        Node peer)
    {
        Connection.instance(this).onDisconnected();
    }
}
