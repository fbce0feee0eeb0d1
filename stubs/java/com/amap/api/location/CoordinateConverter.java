// Stand-in for AMap's CoordinateConverter (com.amap.api.location): GPS (WGS-84) to the map's
// GCJ-02 through the project's PositionConvertUtils (points outside China stay as they are).
package com.amap.api.location;

import android.content.Context;

import com.talvanor.map.bean.Position;
import com.talvanor.map.util.PositionConvertUtils;

public class CoordinateConverter {
    /**
     * Only GPS here; AMap's also converts from Baidu, Google and other systems.
     */
    public enum CoordType {
        GPS
    }

    private CoordType from;
    private DPoint point;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(DPoint point) {
        this.point = point;
        return this;
    }

    public DPoint convert() throws Exception {
        if (from != CoordType.GPS || point == null) {
            throw new IllegalStateException("convert needs from(GPS) and a point");
        }
        Position gcj = PositionConvertUtils.transform(point.getLatitude(), point.getLongitude());
        DPoint result = new DPoint();
        result.setLatitude(gcj.getLatitude());
        result.setLongitude(gcj.getLongitude());
        return result;
    }
}
