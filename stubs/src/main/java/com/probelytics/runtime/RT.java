// Stand-in for the probelytics runtime: RT, the calls instrumented files make. No probes are loaded or
// reported; the wrapped platform call do_getActivity is made for real.
package com.probelytics.runtime;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class RT {
    public static void onClassInit(Class<?> clazz) {
    }

    public static void onContext(Activity activity, long buildTime, String flavor, String revision, boolean release,
            boolean debug, String devProbesUrl, String publicProbesUrl, String ingestUrl) {
    }

    public static void onEnter(long method, Object self, Object... args) {
    }

    public static void onThrow(Throwable throwable, long method, Object self, Object... args) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static PendingIntent do_getActivity(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
