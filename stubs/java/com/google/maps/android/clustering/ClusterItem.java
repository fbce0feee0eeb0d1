// Stand-in for android-maps-utils' ClusterItem (com.google.maps.android:android-maps-utils, built on
// Google Play services' maps, which this host lacks): an item the ClusterManager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();

    Float getZIndex();
}
