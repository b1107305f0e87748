// Stand-in for the Wearable Support Library: PlayStoreAvailability. The phone half runs in this same
// process, so the phone has the Play Store when its package is installed here.
package android.support.wearable.playstore;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return PLAY_STORE_ON_PHONE_AVAILABLE;
        } catch (PackageManager.NameNotFoundException e) {
            return PLAY_STORE_ON_PHONE_UNAVAILABLE;
        }
    }
}
