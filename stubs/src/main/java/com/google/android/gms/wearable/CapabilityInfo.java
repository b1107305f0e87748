// Stand-in for Google Play Services (wearable data layer): CapabilityInfo.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}
