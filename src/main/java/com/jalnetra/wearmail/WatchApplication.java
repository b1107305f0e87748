package com.jalnetra.wearmail;

import android.app.Application;

import com.jalnetra.wearlibrary.wear.connection.Connection;

/**
 * Starts the watch half: the watch Connection's protocols, then the watch MailApi.
 */
public class WatchApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Connection.addApi(this);

        MailApi.init(this);
    }
}
