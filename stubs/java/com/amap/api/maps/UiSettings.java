// Stand-in for AMap's UiSettings (com.amap.api.maps): the map's own controls, logged.
package com.amap.api.maps;

import android.util.Log;

public class UiSettings {
    private boolean zoomControls = true;
    private boolean scaleControls;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        Log.i("AMap", "zoom controls " + (enabled ? "on" : "off"));
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
        Log.i("AMap", "scale controls " + (enabled ? "on" : "off"));
    }
}
