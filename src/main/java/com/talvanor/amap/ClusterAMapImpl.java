/*
 * Shows marker options as clusters on an AMap through a ClusterOverlay and reports taps to Flutter
 * over the method channel. The constructor builds the overlay and registers this object as its
 * renderer, so the overlay calls back into getBitmapDescriptor to draw every marker it places.
 * onMarkerClick and onCameraChangeFinish only forward to the overlay, so the map has to deliver
 * those events to this object for clusters to react. Each MarkerOption is wrapped in an inner item
 * that fixes its converted map position when it is created. release nulls the context, channel and
 * map, so nothing on this object should be used afterwards.
 */
package com.talvanor.amap;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.talvanor.amap.cluster.ClusterClickListener;
import com.talvanor.amap.cluster.ClusterItem;
import com.talvanor.amap.cluster.ClusterOverlay;
import com.talvanor.amap.cluster.ClusterRender;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.interfaces.ICluster;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MarkerUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ClusterAMapImpl extends BaseAMapImpl implements ICluster, ClusterRender, AMap.OnMarkerClickListener, AMap.OnCameraChangeListener {

    /**
     * Assigned once in the constructor; release destroys it but keeps the reference.
     */
    private ClusterOverlay clusterOverlay;

    private final static String TAG = ClusterAMapImpl.class.getSimpleName();

    public ClusterAMapImpl(Context context, MethodChannel methodChannel, AMap aMap) {
        super(context, aMap, methodChannel);

        // Cluster size handed to the overlay, given as 80 dp of the application context.
        int clusterSize = dp2px(context.getApplicationContext(), 80);
        clusterOverlay = new ClusterOverlay(aMap, clusterSize, context.getApplicationContext());
        clusterOverlay.setClusterRenderer(this);
        clusterOverlay.setOnClusterClickListener(new ClusterClickListener() {
            @Override
            public void onClick(Marker marker, List<ClusterItem> clusterItems) {

                MapLog.d(TAG, "On cluster click, size: " + clusterItems.size());
                // A tap with no items is ignored entirely, so neither the camera nor Flutter hears
                // of it.
                if (clusterItems.isEmpty()) {
                    return;
                }

                // Only a multi-item tap moves the camera, fitting every item's position with 100
                // px padding; a single item is reported without zooming.
                if (clusterItems.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (ClusterItem item : clusterItems) {
                        builder.include(item.getPosition());
                    }

                    LatLngBounds latLngBounds = builder.build();
                    aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));

                }
                sendClusterClick2Flutter(clusterItems);
            }
        });
    }

    /**
     * A single item is sent as event:marker_click with its full option JSON and selected set to
     * true, the same shape MarkerAMapImpl sends for a tapped marker. Several items are sent as
     * event:cluster_click carrying only the list of their keys. In both cases the map is
     * serialized to one JSON string with the payload under param:json.
     */
    private void sendClusterClick2Flutter(List<ClusterItem> clusterItems) {


        Map<String, Object> eventDataMap = new HashMap<>();
        if (clusterItems.size() == 1) {
            // Items added through this class are always CustomClusterItem, which is what makes
            // this cast hold.
            CustomClusterItem item = (CustomClusterItem) clusterItems.get(0);

            eventDataMap.put("param:json", JSON.toJSONString(item.option));
            eventDataMap.put("param:selected", true);
            methodChannel.invokeMethod("event:marker_click", JSON.toJSONString(eventDataMap));

        } else {
            List<String> keyList = new ArrayList<>();
            for (ClusterItem item : clusterItems) {
                keyList.add(item.getKey());
            }
            eventDataMap.put("param:json", JSON.toJSONString(keyList));
            methodChannel.invokeMethod("event:cluster_click", JSON.toJSONString(eventDataMap));
        }


    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // The overlay decides whether the tapped marker is one of its own; its boolean goes back
        // to the map as whether the tap was consumed.
        return clusterOverlay.onMarkerClick(marker);

    }

    /**
     * Null or empty input does nothing. Otherwise each option is wrapped, the whole batch goes to
     * the overlay in one call, and the camera then animates to fit all their positions with 100 px
     * padding.
     */
    @Override
    public void addClusters(List<MarkerOption> options) {

        if (options == null || options.isEmpty()) {
            return;
        }

       LatLngBounds.Builder builder = new LatLngBounds.Builder();

        final int size = options.size();

        List<ClusterItem> clusterItemList = new ArrayList<>(size);
        for (MarkerOption info : options) {
            CustomClusterItem item = new CustomClusterItem(info);
            clusterItemList.add(item);
            builder.include(item.latLng);
        }
        clusterOverlay.addClusterItems(clusterItemList, true);
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));


    }

    /**
     * Same path as addClusters without moving the camera. It creates fresh items for every option
     * rather than changing existing ones.
     */
    @Override
    public void updateClusters(List<MarkerOption> options) {

        if (options == null || options.isEmpty()) {
            return;
        }

        List<ClusterItem> clusterItems = new ArrayList<>();
        for (MarkerOption info : options) {
            clusterItems.add(new CustomClusterItem(info));
        }

        clusterOverlay.addClusterItems(clusterItems, true);

    }

    @Override
    public void removeClusters(List<String> keys) {
        if (clusterOverlay != null) {
            clusterOverlay.removeClusters(keys);
        }
    }

    @Override
    public void refreshClusters() {
        if (clusterOverlay != null) {
            clusterOverlay.refreshClusters();
        }
    }

    @Override
    public void clearClusters() {
        MapLog.d(TAG, "clear...");
        clusterOverlay.clear();
    }

    /**
     * Destroys the overlay, then drops the context, channel and map.
     */
    @Override
    public void release() {
        MapLog.d(TAG, "release...");
        clusterOverlay.onDestroy();
        context = null;
        methodChannel = null;
        aMap = null;
    }

    /**
     * Called by the overlay for a marker standing for num items. For more than one it draws a
     * white 14 sp count on the cluster background, so num 5 shows "5". For exactly one it draws
     * the car marker view from the item's option, using its desc, the param:car_status extra and
     * its direction. Any other case, such as num 0 or a foreign item type, returns null.
     */
    @Override
    public BitmapDescriptor getBitmapDescriptor(int num, ClusterItem clusterItem) {
        if (num > 1) {
            TextView textView = new TextView(this.context);
            textView.setText(String.valueOf(num));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            textView.setBackgroundResource(R.drawable.cluster_background);
            return BitmapDescriptorFactory.fromView(textView);
        } else if (num == 1 && clusterItem instanceof CustomClusterItem) {
            CustomClusterItem customItem = (CustomClusterItem) clusterItem;
            MarkerOption info = customItem.option;

                // The param:car_status extra must be a String or absent, since it is cast
                // directly.
                View view = MarkerUtil.getCarMarkerView(this.context, info.getDesc(), (String) info.getExtData().get("param:car_status"), info.getPosition().getDirection(), true);
                return BitmapDescriptorFactory.fromView(view);

        }

        return null;
    }

    /**
     * Only the end of a camera move is forwarded, so the overlay hears of each move once, when it
     * ends; onCameraChange stays empty.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

        clusterOverlay.onCameraChangeFinish(cameraPosition);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Pairs a MarkerOption with its map position. The position is converted once from the option's
     * position and needConvert flag, so getPosition keeps returning the same LatLng until update
     * replaces it. getKey reads the current option's key on every call.
     */
    private class CustomClusterItem implements ClusterItem {

        private MarkerOption option;
        private LatLng latLng;

        CustomClusterItem(MarkerOption option) {
            this.option = option;
            this.latLng = getMapPosition(option.getPosition(), option.isNeedConvert());
        }

        void update(MarkerOption option) {
            this.latLng = getMapPosition(option.getPosition(), option.isNeedConvert());
            this.option = option;
        }

        @Override
        public LatLng getPosition() {
            return latLng;
        }

        @Override
        public String getKey() {
            return option.getKey();
        }
    }

}
