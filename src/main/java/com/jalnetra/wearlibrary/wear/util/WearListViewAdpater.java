package com.jalnetra.wearlibrary.wear.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

/**
 * Describes how WearListView shows an item. Every method has a default, so callers override only
 * what they use. A row is either the custom layout (a View class with a (Context) constructor,
 * filled by fillCustomLayout) or a bullet with the text: the image icon bitmap if given, else the
 * speech recognition icon, else the bullet icon on the bullet colour.
 */
public class WearListViewAdpater<T> {

    public CharSequence getText(T item) {
        return String.valueOf(item);
    }

    /**
     * 0 shows no icon.
     */
    public int getBulletIcon(T item) {
        return 0;
    }

    /**
     * 0 uses the library's action colour.
     */
    public int getBulletColor(T item) {
        return 0;
    }

    public boolean isSpeechRecognitionIcon(T item) {
        return false;
    }

    public Bitmap getImageIconBitmap(T item) {
        return null;
    }

    public Class<? extends View> getCustomLayout(T item) {
        return null;
    }

    public void fillCustomLayout(T item, View view, boolean isAmbient) {
    }

    public int getBackgroundColor(T item, int position) {
        return Color.TRANSPARENT;
    }
}
