/*
 * Forwards every broadcast it receives, without checking the action, to the ConnectivityStatus
 * obtained from Connection, which handles the change.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ConnectivityStatus;

public class ConnectivityReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityStatus status = Connection.get(context, ConnectivityStatus.class);
        status.onConnectivityChange();
    }
}
