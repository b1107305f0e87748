// Stand-in for Google Play Services (wearable data layer): MessageEvent.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    String getSourceNodeId();

    byte[] getData();
}
