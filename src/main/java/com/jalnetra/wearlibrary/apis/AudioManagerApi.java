package com.jalnetra.wearlibrary.apis;

import android.content.Context;

/**
 * The device's audio manager API, set up by each side's ApiFactory; no caller in this app uses more than init.
 */
public class AudioManagerApi {

    public static void init(Context context) {
    }
}
