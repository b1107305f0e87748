/*
 * Routes two broadcasts to the DeviceState from Connection: the system user-present event to
 * onUserPresent and the library's own alarm action to onAlaram. getAlarmPendingIntent builds the
 * PendingIntent carrying that action for use with an alarm; both branches do nothing when
 * Connection returns no DeviceState.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.DeviceState;

public class DeviceStateReceiver extends BroadcastReceiver
{
    public static PendingIntent getAlarmPendingIntent(Context context)
    {
        Intent intent = new Intent(context, DeviceStateReceiver.class);
        intent.setAction("com.jalnetra.wearlibrary.DEVICE_STATE_ALARM");
        // Request code 0 and no flags return the same PendingIntent on each call while one exists.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if (deviceState != null)
                deviceState.onUserPresent();
        }
        else if (intent.getAction().equals("com.jalnetra.wearlibrary.DEVICE_STATE_ALARM"))
        {
            DeviceState deviceState = Connection.get(context, DeviceState.class);
            if (deviceState != null)
                deviceState.onAlaram();
        }
    }
}
