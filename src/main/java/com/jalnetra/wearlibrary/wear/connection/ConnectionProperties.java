package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version put in every message path is the app's version code, so a phone and a watch app of
 * different builds see each other as incompatible. 0 (unknown) turns the check off.
 */
public class ConnectionProperties {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
