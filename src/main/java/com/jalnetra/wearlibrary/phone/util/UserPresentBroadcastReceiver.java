/*
 * Holds waiting work in one static list shared by every caller, guarded by that list's lock. A
 * single receiver is registered on the application Context only while the list has work. The first
 * ACTION_USER_PRESENT after that empties the list, unregisters the receiver and runs the work
 * outside the lock, always with the application Context.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work right away when the user is using the phone (screen on and unlocked), otherwise keeps it
 * until the next ACTION_USER_PRESENT broadcast.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver
{
    private static final List<ContextRunnable> pending = new ArrayList<>();
    /**
     * Non-null exactly while the dynamic receiver is registered, so several waiting calls share
     * one registration.
     */
    private static UserPresentBroadcastReceiver registered;

    public static void startActivityWhenUserIsPresent(Context context, final Intent intent)
    {
        // Needed because the activity is started from the application Context, which has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        runWhenUserIsPresent(context, new ContextRunnable()
        {
            @Override
            public void run(Context context)
            {
                context.startActivity(intent);
            }
        });
    }

    public static void runWhenUserIsPresent(Context context, ContextRunnable runnable)
    {
        // The application Context is used so that neither the runnable nor the receiver keeps an
        // activity alive.
        Context applicationContext = AndroidHelper.getApplicationContext(context);
        if (isUserPresent(applicationContext))
        {
            runnable.run(applicationContext);
            return;
        }
        synchronized (pending)
        {
            pending.add(runnable);
            // receivers declared in the manifest get no ACTION_USER_PRESENT on API 26+, so listen while work waits
            if (registered == null)
            {
                registered = new UserPresentBroadcastReceiver();
                applicationContext.registerReceiver(registered, new IntentFilter(Intent.ACTION_USER_PRESENT));
            }
        }
    }

    private static boolean isUserPresent(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Present means the screen is interactive and the keyguard is not showing; a lit lock
        // screen counts as absent.
        return pm.isInteractive() && !km.isKeyguardLocked();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            return;
        Context applicationContext = AndroidHelper.getApplicationContext(context);
        List<ContextRunnable> runnables;
        synchronized (pending)
        {
            // Copied and cleared under the lock, so work added while these runnables run is queued
            // anew and registers the receiver again.
            runnables = new ArrayList<>(pending);
            pending.clear();
            if (registered != null)
            {
                applicationContext.unregisterReceiver(registered);
                registered = null;
            }
        }
        // Runs outside the lock so a runnable may call runWhenUserIsPresent again; if one throws,
        // the rest do not run and are already removed from the list.
        for (ContextRunnable runnable : runnables)
            runnable.run(applicationContext);
    }
}
