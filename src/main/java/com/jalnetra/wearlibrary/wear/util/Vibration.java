/*
 * Plays short vibrations and turns pattern strings into notification vibration or a one-shot
 * device vibration. A pattern is "off", "default" or comma-separated millisecond timings, which
 * parse() turns into the long array Vibrator and Notification.Builder take.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Notification;
import android.content.Context;
import android.os.Vibrator;

public class Vibration {
    public static void playTouchFeedback(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Durations are in milliseconds: 30 here, 100 for confirm and 300 for notification
        // feedback.
        vibrator.vibrate(30);
    }

    public static void playConfirmFeedback(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

    public static void playNotificationFeedback(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(300);
    }

    public static void setCardVibratePattern(Notification.Builder builder, String pattern) {
        switch (pattern) {
            // "off" leaves the builder untouched, so no vibration setting is added to the card
            // here.
            case "off":
                break;
            case "default":
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;
            default:
                builder.setVibrate(parse(pattern));
                break;
        }
    }

    public static void playPattern(Context context, String pattern) {
        switch (pattern) {
            case "off":
                break;
            case "default":
                playNotificationFeedback(context);
                break;
            default:
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of -1 plays the pattern once without looping.
                vibrator.vibrate(parse(pattern), -1);
                break;
        }
    }

    private static long[] parse(String pattern) {
        long[] parsed;
        try {
            String[] split = pattern.split(",");
            parsed = new long[split.length];
            for (int i = 0; i < split.length; i++) {
                parsed[i] = Long.parseLong(split[i]);
            }
        } catch (Exception e) {
            // Any element that fails to parse, such as " 100" with a leading space, makes the
            // whole result an empty array rather than a partial one.
            parsed = new long[0];
        }
        return parsed;
    }
}
