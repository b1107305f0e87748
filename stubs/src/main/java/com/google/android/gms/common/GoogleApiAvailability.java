// Stand-in for Google Play Services (common): GoogleApiAvailability. The stand-in services in this
// build are always present, so they are reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS"
                : errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ? "SERVICE_VERSION_UPDATE_REQUIRED"
                : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
