// Stand-in for Google Play Services (common): GoogleApiAvailability, the Play Services availability check.
package com.google.android.gms.common;

import android.content.Context;

/**
 * Play Services availability; the stand-in services are always available.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, even on a device without Play Services.
        return ConnectionResult.SUCCESS;
    }
}
