// Stand-in for android-maps-utils' ClusterManager (com.google.maps.android:android-maps-utils, built
// on Google Play services' maps, which this host lacks). It groups the items that lie within 100 dp
// of a group's first item at the camera's zoom (in the order they were added) and hands the groups
// to its renderer: when items are added, on cluster(), and when the camera stops at another zoom
// (the manager must be the map's camera idle listener for that). A tap on a group's marker goes to
// the cluster click listener, a single item being a group of one.
package com.google.maps.android.clustering;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private static final String TAG = "GoogleMap";
    private static final double MAX_DISTANCE_DP = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final GoogleMap map;
    private final float density;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private float clusteredZoom = Float.NaN;
    private int shownGroups;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.onClusterClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        // Clusters at once here; the library's addItems only stores the items until cluster() is
        // called.
        if (this.items.addAll(items)) {
            cluster();
        }
    }

    /** Removes the items; the groups change at the next cluster(). */
    public void removeItems(Collection<T> items) {
        this.items.removeAll(items);
    }

    /** Items are read where they are at each cluster(), so an item changed in place needs nothing more. */
    public boolean updateItem(T item) {
        return items.contains(item);
    }

    /** Removes every item; the groups change at the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Single items also go to the cluster listener here; the library sends them to its item
        // click listener.
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    /**
     * Clusters and renders on the calling thread here; the library clusters on a background
     * thread.
     */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        if (items.isEmpty() && shownGroups == 0) {
            return;
        }
        double world = 256 * density * Math.pow(2, clusteredZoom);
        double reach = MAX_DISTANCE_DP * density / world;
        Set<Group<T>> groups = new LinkedHashSet<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            Group<T> group = new Group<>(left.get(0).getPosition());
            double[] first = point(group.position);
            for (int i = 0; i < left.size(); ) {
                double[] p = point(left.get(i).getPosition());
                double dx = Math.abs(p[0] - first[0]);
                if (Math.min(dx, 1 - dx) <= reach && Math.abs(p[1] - first[1]) <= reach) {
                    group.items.add(left.remove(i));
                } else {
                    i++;
                }
            }
            groups.add(group);
        }
        StringBuilder sizes = new StringBuilder();
        for (Group<T> group : groups) {
            sizes.append(sizes.length() == 0 ? "" : ", ").append(group.getSize());
        }
        Log.d(TAG, "clusters at zoom " + clusteredZoom + ": " + groups.size() + " groups [" + sizes + "]");
        shownGroups = groups.size();
        renderer.onClustersChanged(groups);
    }

    /** Web-Mercator position as fractions of the world's width and height. */
    private static double[] point(LatLng position) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, position.latitude))));
        return new double[]{(position.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static final class Group<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        Group(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
