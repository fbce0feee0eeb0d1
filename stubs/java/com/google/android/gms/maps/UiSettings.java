// Stand-in for Google Maps' UiSettings (com.google.android.gms:play-services-maps): the map's own
// controls; the stand-in draws none and logs the setting.
package com.google.android.gms.maps;

import android.util.Log;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * Only logged; Google's keeps it for isMyLocationButtonEnabled.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
        Log.d(GoogleMap.TAG, "my-location button " + (enabled ? "on" : "off"));
    }
}
