/*
 * On the upgrade broadcast, passes the runnable set through setPackageUpgradedRunnable to
 * UserPresentBroadcastReceiver, which runs it once the user is present. The runnable lives only in
 * a static field, so a broadcast that arrives before it is set in this process is ignored.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageUpgradedBroadcastReceiver extends BroadcastReceiver
{
    private static ContextRunnable packageUpgradedContextRunnable;

    public static void setPackageUpgradedRunnable(ContextRunnable contextRunnable)
    {
        packageUpgradedContextRunnable = contextRunnable;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (packageUpgradedContextRunnable != null)
        {
            // Defer until the user is present
            UserPresentBroadcastReceiver.runWhenUserIsPresent(context, packageUpgradedContextRunnable);
        }
    }
}
