// Stand-in for Google Play Services (wearable data layer): Node, a device (here: one half of the app) on the data layer.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
