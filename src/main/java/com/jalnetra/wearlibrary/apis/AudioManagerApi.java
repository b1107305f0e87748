package com.jalnetra.wearlibrary.apis;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device's audio manager, set up by each side's ApiFactory.
 */
public class AudioManagerApi {

    private static AudioManager audioManager;

    public static void init(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
