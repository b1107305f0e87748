package com.jalnetra.wearlibrary.phone.googleservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnetra.wearlibrary.phone.marketing.InAppShop;

/**
 * Tells the other apps of the family that this app's in-app purchases changed (its inapp.json/subs.json),
 * and, receiving that from another app, lets the shop check the purchases again.
 */
public class InAppPurchasesChangedReceiver extends BroadcastReceiver
{
    public static final String ACTION = "com.jalnetra.wearlibrary.INAPP_PURCHASES_CHANGED";

    public static void sendBroadcast(Context context)
    {
        Intent intent = new Intent(ACTION);
        intent.putExtra("EXTRA_PACKAGE", context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // our own broadcast carries nothing new for us
        if (context.getPackageName().equals(intent.getStringExtra("EXTRA_PACKAGE")))
            return;
        if (InAppShop.getInstance() != null)
            InAppShop.getInstance().inappPurchasesChangedInOtherApp();
    }
}
