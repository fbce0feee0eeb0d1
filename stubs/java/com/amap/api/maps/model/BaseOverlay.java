// Stand-in for AMap's BaseOverlay (com.amap.api.maps.model): what every overlay of the map shares
// here, a number for the log, the map it is on and whether it was removed.
package com.amap.api.maps.model;

import android.util.Log;

import com.amap.api.maps.AMap;

public abstract class BaseOverlay {
    protected final AMap map;
    protected final String name;
    private volatile boolean removed;

    protected BaseOverlay(AMap map, String name) {
        this.map = map;
        this.name = name;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            log("removed");
        }
    }

    protected void log(String change) {
        Log.i("AMap", name + " " + change);
    }

    @Override
    public String toString() {
        return name;
    }
}
