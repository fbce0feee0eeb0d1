// Stand-in for android-maps-utils' Cluster (com.google.maps.android:android-maps-utils): a group of
// nearby items, placed at its first item.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
