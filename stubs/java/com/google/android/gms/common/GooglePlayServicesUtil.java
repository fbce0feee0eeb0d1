// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services-base):
// the Google stand-ins in stubs/ play the part of Play services here, so the services are present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS here, unlike Play services, which checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
