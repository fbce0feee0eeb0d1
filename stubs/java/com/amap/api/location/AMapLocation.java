// Stand-in for AMap's AMapLocation (com.amap.api.location): a fix in GCJ-02.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    AMapLocation(Location fix, double latitude, double longitude) {
        super(fix);
        setLatitude(latitude);
        setLongitude(longitude);
    }
}
