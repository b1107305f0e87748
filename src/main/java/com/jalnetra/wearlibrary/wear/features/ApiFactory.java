/*
 * Registers the listed protocol classes, Analytics among them, with Connection for the given
 * context, then initializes AudioManagerApi, so one call sets up all of these features.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.apis.AudioManagerApi;
import com.jalnetra.wearlibrary.wear.connection.Connection;

public class ApiFactory {

    public static void addApi(Context context) {
        Connection.add(context, HttpBridge.class);
        Connection.add(context, PhoneIntents.class);
        Connection.add(context, InstallStatus.class);
        Connection.add(context, ConnectivityStatus.class);
        Connection.add(context, DeviceState.class);
        Connection.add(context, ApplicationSettings.class);
        Connection.add(context, LicenseState.class);
        Connection.add(context, AssetLoader.class);
        Connection.add(context, Analytics.class);
        Connection.add(context, WearIntents.class);
        Connection.add(context, PhoneActions.class);
        Connection.add(context, WearActions.class);
        Connection.add(context, PhoneData.class);
        Connection.add(context, PhoneDataStream.class);

        AudioManagerApi.init(context);
    }
}
