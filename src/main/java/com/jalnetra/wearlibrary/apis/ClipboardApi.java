package com.jalnetra.wearlibrary.apis;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.Serializable;

/**
 * The phone's clipboard on the watch. The phone part (init, from the phone's ApiFactory) serves the
 * clipboard text through the phone's PhoneData; the watch part (getInstance) asks for it through
 * the watch's PhoneData.
 */
public class ClipboardApi {

    /**
     * Selects the phone's current clipboard text.
     */
    public static class ClipboardTextSelector implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    private static ClipboardApi instance;

    /**
     * Phone part: serves the clipboard text, "" when the clipboard holds none.
     */
    public static void init(final Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        com.jalnetra.wearlibrary.phone.features.PhoneData.register(context, ClipboardTextSelector.class, 0, 0, null,
                new com.jalnetra.wearlibrary.phone.features.PhoneData.PhoneDataLoader<ClipboardTextSelector, String>() {
                    @Override
                    public String loadData(ClipboardTextSelector selector, boolean initialLoad) {
                        ClipData clip = clipboard.getPrimaryClip();
                        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(context);
                        return text == null ? "" : text.toString();
                    }
                });
    }

    /**
     * Watch part.
     */
    public static ClipboardApi getInstance() {
        if (instance == null)
            instance = new ClipboardApi();
        return instance;
    }

    /**
     * Passes the phone's clipboard text to the callback, each time it arrives, unless it is empty.
     */
    public void queryPhoneClipboardText(final PhoneData.PhoneDataCallback<String> callback) {
        Context context = callback.getContext();
        // Dynamic data, always asked anew: the clipboard changes at any time.
        PhoneData.register(context, ClipboardTextSelector.class, true, 1, 0, 0);
        PhoneData.query(context, new ClipboardTextSelector(), new PhoneData.PhoneDataCallback<String>() {
            @Override
            public Context getContext() {
                return callback.getContext();
            }

            @Override
            public void onDataReceived(String text) {
                if (text != null && text.length() > 0)
                    callback.onDataReceived(text);
            }
        });
    }
}
