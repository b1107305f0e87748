package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;

public class VersionHelper {
    /**
     * Android Wear 2.0 runs on Android 7 (API 24) and later; Wear 1.x stopped at Android 6.
     */
    public static boolean isAndroidWear2(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
