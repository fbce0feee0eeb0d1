// Stand-in for android-maps-utils' DefaultClusterRenderer (com.google.maps.android:android-maps-utils):
// shows the ClusterManager's groups as markers, a group of one as its item's marker and a larger
// group as one cluster marker (by default a blue square; subclasses set the icons in the hooks). A
// group that was already shown keeps its marker and gets the update hook; markers of groups that are
// gone are removed.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final int iconSize;
    private final Map<Marker, Cluster<T>> shown = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.iconSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    protected void onClusterItemUpdated(T item, Marker marker) {
        marker.setPosition(item.getPosition());
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(defaultIcon());
    }

    protected void onClusterUpdated(Cluster<T> cluster, Marker marker) {
        marker.setIcon(defaultIcon());
    }

    /**
     * The library's default icon shows a count of the group's items; this one is a plain square.
     */
    private BitmapDescriptor defaultIcon() {
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** Called by ClusterManager with the new groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<Set<T>, Marker> old = new HashMap<>();
        for (Map.Entry<Marker, Cluster<T>> entry : shown.entrySet()) {
            old.put(new HashSet<>(entry.getValue().getItems()), entry.getKey());
        }
        shown.clear();
        for (Cluster<T> cluster : clusters) {
            // Any group of two or more gets one cluster marker here; the library's default draws
            // groups under four as item markers.
            T single = cluster.getSize() == 1 ? cluster.getItems().iterator().next() : null;
            Marker marker = old.remove(new HashSet<>(cluster.getItems()));
            if (marker == null) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                if (single != null) {
                    onBeforeClusterItemRendered(single, options);
                } else {
                    onBeforeClusterRendered(cluster, options);
                }
                marker = map.addMarker(options);
            } else if (single != null) {
                onClusterItemUpdated(single, marker);
            } else {
                onClusterUpdated(cluster, marker);
            }
            shown.put(marker, cluster);
        }
        for (Marker marker : old.values()) {
            marker.remove();
        }
    }

    /** The group a marker shows, or null when it shows none. */
    public Cluster<T> getCluster(Marker marker) {
        return shown.get(marker);
    }

    /** Called by ClusterManager when another renderer takes over. */
    public void onRemove() {
        for (Marker marker : shown.keySet()) {
            marker.remove();
        }
        shown.clear();
    }
}
