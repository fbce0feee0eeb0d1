// Stand-in for Google Maps' MapsInitializer (com.google.android.gms:play-services-maps): nothing to
// load here, the stand-in map is plain Java.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Always SUCCESS here; Google's can return an error code.
     */
    public static synchronized int initialize(Context context) {
        Log.d(GoogleMap.TAG, "maps initialized");
        return ConnectionResult.SUCCESS;
    }
}
