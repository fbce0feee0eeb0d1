/*
 * Groups car markers into clusters with the maps-utils ClusterManager and keeps a map from
 * MarkerOption key to item, so items can be updated or removed by key. The constructor builds the
 * manager, gives it a click listener and the CarRender renderer, and makes it the map's
 * camera-idle listener. GMapView later puts its own dispatcher back in that slot and forwards idle
 * events to clusterManager. Marker clicks come from GMapView's dispatcher into onMarkerClick and
 * go on to the manager, which calls the listener set in the constructor. A one-item cluster sends
 * event:marker_click, and a larger one zooms to fit its items. CarRender draws each item as a car
 * view and each cluster as a count badge.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.interfaces.ICluster;
import com.talvanor.map.util.CommUtil;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MarkerUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * the interface for google map cluster option
 */
class ClusterGMapImpl extends BaseGMapImpl implements ICluster
        , GoogleMap.OnMarkerClickListener
        , ClusterManager.OnClusterClickListener<ClusterGMapImpl.CustomClusterItem> {

    private final static String TAG = "ClusterGMapImpl";
    /**
     * Package-visible so GMapView can add it to its camera-idle listener list.
     */
    ClusterManager<CustomClusterItem> clusterManager;
    /**
     * updateClusters and removeClusters find items by MarkerOption key here, and clearClusters
     * empties it together with the manager.
     */
    private final Map<String, CustomClusterItem> clusterItems = new HashMap<>();

    public ClusterGMapImpl(Context context, MethodChannel methodChannel, GoogleMap gMap) {
        super(context, gMap, methodChannel);
        clusterManager = new ClusterManager<>(context, gMap);
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CustomClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<CustomClusterItem> cluster) {
                MapLog.d(TAG, "On cluster click, size: " + cluster.getSize());
                // A cluster of one sends a click event for its only item. Larger clusters only
                // move the camera.
                if (cluster.getSize() == 1) {
                    for (CustomClusterItem item : cluster.getItems()) {
                        MarkerOption option = item.option;
                        Map<String, Object> params = new HashMap<>();
                        params.put("param:json", JSON.toJSONString(option));
                        // param:selected is always true, and the option is sent as a JSON string
                        // inside the JSON params.
                        params.put("param:selected", true);
                        methodChannel.invokeMethod("event:marker_click", JSON.toJSONString(params));
                    }
                } else {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (CustomClusterItem item : cluster.getItems()) {
                        builder.include(item.getPosition());
                    }
                    LatLngBounds bounds = builder.build();
                    // Fits every item of the clicked cluster with 100 px padding around the
                    // bounds.
                    gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                }
                // Returns false in both branches. That value comes back through onMarkerClick to
                // GMapView's dispatcher, which only stops at a listener that returns true.
                return false;
            }
        });

        clusterManager.setRenderer(new CarRender(context));
        gMap.setOnCameraIdleListener(clusterManager);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // GMapView registers this object as a marker click listener, so clicks reach the manager
        // only through this delegation.
        return clusterManager.onMarkerClick(marker);
    }

    @Override
    public void addClusters(List<MarkerOption> options) {
        // Null or empty input returns early, so the camera does not move.
        if (options == null || options.isEmpty()) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<CustomClusterItem> customClusterItems = new ArrayList<>(options.size());
        for (MarkerOption option : options) {
            CustomClusterItem clusterItem = new CustomClusterItem(option);
            customClusterItems.add(clusterItem);
            // Adding a key that already exists replaces its map entry with the new item.
            clusterItems.put(option.getKey(), clusterItem);
            // The bounds cover only this batch, not items added earlier.
            builder.include(clusterItem.latLng);
        }
        clusterManager.addItems(customClusterItems);
        // There is no cluster() call here. The camera animation ends in an idle event, which
        // GMapView forwards to the manager.
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    @Override
    public void removeClusters(List<String> clusterIdList) {
        // Keys that are unknown are skipped. A null list throws when the loop starts.
        List<CustomClusterItem> removed = new ArrayList<>();
        for (String key : clusterIdList) {
            CustomClusterItem item = clusterItems.remove(key);
            if (item != null) {
                removed.add(item);
            }
        }
        clusterManager.removeItems(removed);
        // cluster() is needed for the removed markers to leave the map.
        clusterManager.cluster();
    }

    @Override
    public void refreshClusters() {
        clusterManager.cluster();
    }

    @Override
    public void updateClusters(List<MarkerOption> options) {
        if (options == null || options.isEmpty()) {
            return;
        }

        // Holds only new items. Items that already exist are updated in place and go through
        // updateItem instead.
        List<CustomClusterItem> customClusterItems = new ArrayList<>();
        for (MarkerOption option : options) {
            CustomClusterItem item = clusterItems.get(option.getKey());
            if (item != null) {
                // update replaces both the position and the option, so the renderer sees the new
                // car status and direction.
                item.update(option);
                clusterManager.updateItem(item);
            } else {
                item = new CustomClusterItem(option);
                customClusterItems.add(item);
                clusterItems.put(option.getKey(), item);
            }
        }
        clusterManager.addItems(customClusterItems);
        // Reclusters once for the whole batch so both the updates and the additions show.
        clusterManager.cluster();
    }

    @Override
    public void clearClusters() {
        MapLog.d(TAG, "clear...");
        // The manager and the key map are cleared together so later key lookups find nothing
        // stale.
        clusterManager.clearItems();
        clusterItems.clear();
        clusterManager.cluster();
    }

    @Override
    public void release() {
        MapLog.d(TAG, "release...");
        // The fields are only nulled here. clusterManager and clusterItems are left as they are.
        context = null;
        methodChannel = null;
        gMap = null;
    }

    @Override
    public boolean onClusterClick(Cluster<CustomClusterItem> cluster) {
        MapLog.d("tagdd", "cluster--");
        // Fits all items of the cluster with 100 px padding. An exception from the camera update
        // is printed and swallowed.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (CustomClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        LatLngBounds bounds = builder.build();
        try {
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true, unlike the listener set in the constructor.
        return true;
    }

    /**
     * cluster marker item
     */
    public class CustomClusterItem implements ClusterItem {

        /**
         * Derived from the option's position and recomputed by update.
         */
        private LatLng latLng;
        private MarkerOption option;

        CustomClusterItem(MarkerOption option) {
            this.option = option;
            // Positions go through getMapPosition with needConvert set to true, which for this map
            // is a plain copy.
            this.latLng = getMapPosition(option.getPosition(), true);
        }

        void update(MarkerOption option) {
            this.latLng = getMapPosition(option.getPosition(), true);
            this.option = option;
        }

        @Override
        public LatLng getPosition() {
            return latLng;
        }

        @Override
        public String getTitle() {
            // The title is the marker key.
            return option.getKey();
        }

        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public Float getZIndex() {
            return 0f;
        }
    }

    /**
     * customize renderer
     */
    private class CarRender extends DefaultClusterRenderer<CustomClusterItem> {

        public CarRender(Context context) {
            super(context, gMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(@NonNull CustomClusterItem item, @NonNull MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            // Every item gets a car view built from its key, its param:car_status extra cast to
            // String and its direction. requireNonNull throws if no bitmap comes back.
            markerOptions.icon(getItemIcon(item.option));
        }

        @Override
        protected void onClusterItemUpdated(@NonNull CustomClusterItem item, @NonNull Marker marker) {
            super.onClusterItemUpdated(item, marker);
            // The icon is rebuilt when an item changes, so status and direction updates show on
            // existing markers.
            marker.setIcon(getItemIcon(item.option));
        }

        private BitmapDescriptor getItemIcon(MarkerOption option) {
            return BitmapDescriptorFactory.fromBitmap(
                    Objects.requireNonNull(CommUtil.getBitmapFromView(MarkerUtil.getCarMarkerView(context
                            , option.getKey()
                            , (String) option.getExtData().get("param:car_status")
                            , option.getPosition().getDirection(), true))));
        }

        @Override
        protected void onBeforeClusterRendered(@NonNull Cluster<CustomClusterItem> cluster, @NonNull MarkerOptions markerOptions) {
            // The default cluster icon is fully replaced by the count badge.
            markerOptions.icon(getClusterIcon(cluster));
        }

        @Override
        protected void onClusterUpdated(@NonNull Cluster<CustomClusterItem> cluster, @NonNull Marker marker) {
            marker.setIcon(getClusterIcon(cluster));
        }

        private BitmapDescriptor getClusterIcon(Cluster<CustomClusterItem> cluster) {
            // A new TextView is built for each cluster render. It shows the item count in white
            // 14sp text on cluster_background.
            TextView countView = new TextView(context);
            countView.setText(String.valueOf(cluster.getSize()));
            countView.setGravity(Gravity.CENTER);
            countView.setTextColor(Color.WHITE);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            countView.setBackgroundResource(R.drawable.cluster_background);

            return BitmapDescriptorFactory.fromBitmap(
                    Objects.requireNonNull(CommUtil.getBitmapFromView(countView)));
        }
    }
}
