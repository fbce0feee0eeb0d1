package com.talvanor.amap.cluster;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚合点: the items gathered around a centre, which stays where the cluster was started, and the
 * marker that shows them.
 */
public class Cluster {

    private final LatLng mLatLng;
    private final List<ClusterItem> mClusterItems = new ArrayList<>();
    private Marker mMarker;

    /**
     * The centre is fixed here. Adding items never moves it.
     */
    Cluster(LatLng latLng) {
        mLatLng = latLng;
    }

    void addClusterItem(ClusterItem clusterItem) {
        mClusterItems.add(clusterItem);
    }

    int getClusterCount() {
        return mClusterItems.size();
    }

    LatLng getCenterLatLng() {
        return mLatLng;
    }

    void setMarker(Marker marker) {
        mMarker = marker;
    }

    Marker getMarker() {
        return mMarker;
    }

    /**
     * This is the live list, not a copy.
     */
    List<ClusterItem> getClusterItems() {
        return mClusterItems;
    }
}
