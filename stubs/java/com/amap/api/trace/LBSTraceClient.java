// Stand-in for AMap's LBSTraceClient (com.amap.api.trace; trace correction is a server): answers
// the trace's own points as the corrected line, with its length in metres, on the main looper.
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LBSTraceClient {
    /** The trace's points are in AMap's coordinates (GCJ-02). */
    public static final int TYPE_AMAP = 1;

    private static LBSTraceClient instance;

    private LBSTraceClient() {
    }

    public static synchronized LBSTraceClient getInstance(Context context) {
        if (instance == null) {
            instance = new LBSTraceClient();
        }
        return instance;
    }

    /**
     * The points come back unsnapped and the type is ignored here. AMap's server snaps them to
     * roads.
     */
    public void queryProcessedTrace(int lineID, List<TraceLocation> locations, int type, TraceListener listener) {
        List<LatLng> points = new ArrayList<>();
        float distance = 0;
        for (TraceLocation location : locations) {
            LatLng point = new LatLng(location.latitude, location.longitude);
            if (!points.isEmpty()) {
                distance += AMapUtils.calculateLineDistance(points.get(points.size() - 1), point);
            }
            points.add(point);
        }
        int length = Math.round(distance);
        Log.i("AMap", "trace " + lineID + " corrected: " + points.size() + " points, " + length + " m");
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(lineID, points, length, 0));
    }
}
