// Stand-in for Google Play Services (wearable data layer): Wearable, the entry point of the data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final class WearableOptions {
    }

    public static final Api<WearableOptions> API = new Api<>("Wearable.API", DataLayer.INSTANCE);
    public static final MessageApi MessageApi = DataLayer.INSTANCE;
    public static final ChannelApi ChannelApi = DataLayer.INSTANCE;
    public static final CapabilityApi CapabilityApi = DataLayer.INSTANCE;
}
