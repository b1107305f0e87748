package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.util.VersionHelper;

public class WatchApp {
    /**
     * True when the watch app runs without its phone companion: on Android Wear 2 when the phone
     * app was never reached or its install was skipped.
     */
    public static boolean runStandalone(Context context) {
        return VersionHelper.isAndroidWear2(context)
                && (!CompanionApp.hasEverConnected(context) || CompanionApp.installHasBeenSkipped(context));
    }
}
