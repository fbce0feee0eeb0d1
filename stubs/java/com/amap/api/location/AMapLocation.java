// Stand-in for AMap's AMapLocation (com.amap.api.location): a fix in GCJ-02, whose error code is
// 0 (success), as AMap gives it for a fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    AMapLocation(Location fix, double latitude, double longitude) {
        super(fix);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public int getErrorCode() {
        return 0;
    }
}
