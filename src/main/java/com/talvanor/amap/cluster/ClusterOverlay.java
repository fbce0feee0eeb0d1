/*
 * Groups map points into clusters and shows one marker per cluster, counting only points inside
 * the visible region. Callers feed items through addClusterItems and removeClusters; those and
 * onCameraChangeFinish go through assignClusters, which debounces a calculation on the
 * calculateCluster thread. That thread groups items greedily by distance and hands a copy of the
 * cluster list to the addMarker thread, which replaces the old markers. A shared lock guards the
 * item map, cluster list, marker list and map reference, and the volatile mIsCanceled flag lets a
 * newer request stop a calculation already running. onDestroy stops both threads and removes the
 * markers.
 */
package com.talvanor.amap.cluster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.maps.model.animation.AlphaAnimation;
import com.amap.api.maps.model.animation.Animation;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.util.MapLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图聚合工具类
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    private static final String TAG = ClusterOverlay.class.getSimpleName();
    private AMap mAMap;
    private Context mContext;
    private List<Cluster> mClusters = new ArrayList<Cluster>(); //聚合元素的集合
    /**
     * Derived as meters per pixel times mClusterSize; with 2 m per pixel and a size of 80, points
     * closer than 160 m merge.
     */
    private double mClusterDistance;  //聚合范围的距离（米）
    private ClusterRender mClusterRender; //聚合点的渲染样式
    private List<Marker> mAddMarkers = new ArrayList<>();
    private HandlerThread mMarkerHandlerThread = new HandlerThread("addMarker");
    private HandlerThread mSignClusterThread = new HandlerThread("calculateCluster");
    private Handler mMarkerHandler;
    private Handler mSignClusterHandler;
    private float mPXInMeters;
    /**
     * Set by every new request so a running calculateClusters returns at its next check; the
     * calculation clears it when it starts.
     */
    private volatile boolean mIsCanceled = false;
    /**
     * Keyed by ClusterItem.getKey, so adding an item with an existing key replaces the older one.
     */
    private Map<String, ClusterItem> mClusterItems; //传入的需要聚合的元素的集合
    private ClusterClickListener mClusterClickListener;
    private int mClusterSize;

    private AlphaAnimation mADDAnimation = new AlphaAnimation(0, 1);
    /**
     * Guards mClusterItems, mClusters, mAddMarkers and the map reference across the caller and
     * handler threads.
     */
    private final Object lock = new Object();

    public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * 构造函数
     *
     * @param amap        地图对象
     * @param clusterSize 聚合范围的大小（指点像素单位距离的多少倍），越大数量越少
     * @param context     context
     */
    public ClusterOverlay(AMap amap, int clusterSize, Context context) {
        this.mContext = context;
        this.mAMap = amap;
        this.mClusterSize = clusterSize;
        // Reads the current scale from the map, so the map must be ready; the worker threads start
        // here so later calls can post to them.
        mPXInMeters = mAMap.getScalePerPixel();
        mClusterDistance = mPXInMeters * mClusterSize;
        initThreadHandler();
        MapLog.d(TAG, "mClusterDistance: " + mClusterDistance);
    }

    /**
     * 添加元素
     *
     * @param clusterItems 元素集合
     */
    public void addClusterItems(List<ClusterItem> clusterItems, boolean autoCal) {
        if (mClusterItems == null) {
            // Created on first use with the size of the first batch; later batches add to the same
            // map.
            mClusterItems = new HashMap<>(clusterItems.size());
        }
        // Raised before waiting on the lock so a calculation holding it stops at its next item and
        // lets this update in sooner.
        mIsCanceled = true;
        synchronized (lock) {
            for (ClusterItem clusterItem : clusterItems) {
                mClusterItems.put(clusterItem.getKey(), clusterItem);
            }
        }
        // With autoCal false the items are stored but not grouped until a later assignClusters or
        // camera move.
        if (autoCal) {
            assignClusters();
        }
    }

    public void removeClusters(List<String> keys) {
        synchronized (lock) {
            for (String key : keys) {
                if (mClusterItems != null) {
                    mClusterItems.remove(key);
                }
            }
        }
        // If removal empties the item map, assignClusters clears every marker instead of
        // recalculating.
        assignClusters();
    }

    /**
     * 添加聚合点的渲染样式
     *
     * @param clusterRender clusterRender
     */
    public void setClusterRenderer(ClusterRender clusterRender) {
        mClusterRender = clusterRender;
    }

    /**
     * Order matters: cancel and drop pending work, stop both loopers, then remove markers and drop
     * the map under the lock.
     */
    public void onDestroy() {
        mIsCanceled = true;
        mSignClusterHandler.removeCallbacksAndMessages(null);
        mMarkerHandler.removeCallbacksAndMessages(null);
        mSignClusterThread.quit();
        mMarkerHandlerThread.quit();
        // Under the lock, so no calculation or marker add is using the map when it goes.
        synchronized (lock) {
            for (Marker marker : mAddMarkers) {
                marker.remove();
            }
            mAddMarkers.clear();
            mAMap = null;
            mContext = null;
        }
    }

    private void initThreadHandler() {
        mMarkerHandlerThread.start();
        mSignClusterThread.start();
        // getLooper on a started HandlerThread waits until its looper exists, so both handlers are
        // bound to their threads.
        mMarkerHandler = new MarkerHandler(mMarkerHandlerThread.getLooper());
        mSignClusterHandler = new SignClusterHandler(mSignClusterThread.getLooper());
    }

    @SuppressLint("HandlerLeak")
    class MarkerHandler extends Handler {
        /**
         * Message codes for the marker thread: replace all markers, add one, or refresh one
         * cluster's icon.
         */
        final static int ADD_CLUSTER_LIST = 0;
        final static int ADD_SINGLE_CLUSTER = 1;
        final static int UPDATE_SINGLE_CLUSTER = 2;

        MarkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ADD_CLUSTER_LIST:
                    List<Cluster> clusterList = (List<Cluster>) message.obj;
                    addClusterToMap(clusterList);
                    break;
                case ADD_SINGLE_CLUSTER:
                    Cluster cluster = (Cluster) message.obj;
                    addSingleClusterToMap(cluster);
                    break;
                case UPDATE_SINGLE_CLUSTER:
                    Cluster updateCluster = (Cluster) message.obj;
                    updateCluster(updateCluster);
                    break;
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Recomputed after every camera move; if the scale drops from 4 to 2 m per pixel with a
        // size of 50, the distance falls from 200 m to 100 m and clusters split.
        mPXInMeters = mAMap.getScalePerPixel();
        mClusterDistance = mPXInMeters * mClusterSize;
        MapLog.d(TAG, "mClusterDistance: " + mClusterDistance
                + ", mPXInMeters: " + mPXInMeters
                + ", mClusterSize: " + mClusterSize
                + ", zoom: " + cameraPosition.zoom);
        assignClusters();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false for markers without a Cluster object, or when no listener is set, lets
        // the map handle the click itself.
        if (mClusterClickListener == null) {
            return false;
        }
        Object object = marker.getObject();
        if (object instanceof Cluster) {
            Cluster cluster = (Cluster) object;
            mClusterClickListener.onClick(marker, cluster.getClusterItems());
            return true;
        }
        return false;
    }

    /**
     * 将聚合点列表添加到地图上
     *
     * @param clusterList 聚合点集合
     */
    private void addClusterToMap(List<Cluster> clusterList) {
        // Old markers are destroyed under the lock, then each new cluster is added; each add takes
        // the lock again.
        synchronized (lock) {
            for (Marker marker : mAddMarkers) {
                marker.destroy();
            }
            mAddMarkers.clear();
        }
        for (Cluster cluster : clusterList) {
            addSingleClusterToMap(cluster);
        }
        MapLog.d(TAG, "add cluster to map over...");
    }

    private void addSingleClusterToMap(Cluster cluster) {
        synchronized (lock) {
            // Checked under the lock because onDestroy sets the map to null under the same lock.
            if (mAMap != null) {
                LatLng latlng = cluster.getCenterLatLng();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.anchor(0.5f, 0.5f)
                        .icon(getBitmapDes(cluster))
                        .position(latlng);
                if (mAMap != null) {
                    Marker marker = mAMap.addMarker(markerOptions);
                    // The marker carries its cluster for onMarkerClick, and the cluster keeps its
                    // marker for updateCluster.
                    marker.setObject(cluster);
                    cluster.setMarker(marker);
                    mAddMarkers.add(marker);
                }
            }
        }
    }

    /**
     * Removes the given markers and empties the list once an animation ends.
     */
    class MyAnimationListener implements Animation.AnimationListener {
        private List<Marker> mRemoveMarkers;

        MyAnimationListener(List<Marker> removeMarkers) {
            mRemoveMarkers = removeMarkers;
        }

        @Override
        public void onAnimationStart() {
        }

        @Override
        public void onAnimationEnd() {
            for (Marker marker : mRemoveMarkers) {
                marker.remove();
            }
            mRemoveMarkers.clear();
        }
    }

    @SuppressLint("HandlerLeak")
    class SignClusterHandler extends Handler {
        final static int CALCULATE_CLUSTER = 0;
        final static int CALCULATE_SINGLE_CLUSTER = 1;

        SignClusterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CALCULATE_CLUSTER:
                    // Prints the time one full calculation took to standard output.
                    long now = System.currentTimeMillis();
                    calculateClusters();
                    System.out.println("CALCULATE_CLUSTER cost: " + (System.currentTimeMillis() - now));
                    break;
                case CALCULATE_SINGLE_CLUSTER:
                    ClusterItem clusterItem = (ClusterItem) message.obj;
                    calculateSingleCluster(clusterItem);
                    break;
            }
        }
    }

    /**
     * 对marker进行聚合逻辑操作
     */
    private void calculateClusters() {
        // Greedy pass: each visible item joins the first cluster within mClusterDistance, or else
        // starts a new cluster at its own position. HashMap iteration order decides which cluster
        // comes first.
        // Under the lock, so the items and clusters don't change while they are read; an overlay
        // destroyed while this waited for the lock has no map.
        synchronized (lock) {
            // Items and clusters can't change while this runs, and an overlay destroyed while this
            // waited for the lock has no map, so nothing is done.
            if (mAMap == null) {
                return;
            }
            // Clusters are rebuilt from scratch each time, and the flag is reset so only requests
            // made after this point cancel it.
            mClusters.clear();
            mIsCanceled = false;
            //获得一屏的范围
            VisibleRegion visibleRegion = mAMap.getProjection().getVisibleRegion();
            LatLngBounds bounds = visibleRegion.latLngBounds;
            for (String key : mClusterItems.keySet()) {
                if (mIsCanceled) {
                    return;
                }
                ClusterItem clusterItem = mClusterItems.get(key);
                LatLng latlng = clusterItem.getPosition();
                // Items outside the visible bounds belong to no cluster and get no marker.
                if (bounds.contains(latlng)) {
                    Cluster cluster = getCluster(latlng, mClusters);
                    if (cluster != null) {
                        cluster.addClusterItem(clusterItem);
                    } else {
                        cluster = new Cluster(latlng);
                        mClusters.add(cluster);
                        cluster.addClusterItem(clusterItem);
                    }
                }
            }
            // A copy goes to the marker thread so the next calculation's clear of mClusters
            // doesn't change the list being drawn.
            List<Cluster> addClusters = new ArrayList<>(mClusters);
            Message message = Message.obtain();
            message.what = MarkerHandler.ADD_CLUSTER_LIST;
            message.obj = addClusters;
            // A request that arrived during the pass makes these results stale, so they are not
            // sent.
            if (mIsCanceled) {
                return;
            }
            mMarkerHandler.sendMessage(message);
        }
    }

    /**
     * 重新计算聚合
     */
    private void assignClusters() {
        // Debounced: pending calculations are dropped and a new one is queued 200 ms out, so three
        // calls within 200 ms give a single calculation about 200 ms after the last.
        if (null == mClusterItems || mClusterItems.isEmpty()) {
            clear();
            return;
        }
        MapLog.d(TAG, "assignClusters, size: " + mClusterItems.size());
        mIsCanceled = true;
        mSignClusterHandler.removeMessages(SignClusterHandler.CALCULATE_CLUSTER);
        mSignClusterHandler.sendEmptyMessageDelayed(SignClusterHandler.CALCULATE_CLUSTER, 200);
    }

    /**
     * 在已有的聚合基础上对添加的单个元素进行聚合
     *
     * @param clusterItem clusterItem
     */
    private void calculateSingleCluster(ClusterItem clusterItem) {
        // Adds one item to the current clusters without regrouping; items outside the visible
        // bounds are ignored.
        VisibleRegion visibleRegion = mAMap.getProjection().getVisibleRegion();
        LatLngBounds bounds = visibleRegion.latLngBounds;
        LatLng latLng = clusterItem.getPosition();
        if (!bounds.contains(latLng)) {
            return;
        }
        Cluster cluster = getCluster(latLng, mClusters);
        if (cluster != null) {
            cluster.addClusterItem(clusterItem);
            Message message = Message.obtain();
            message.what = MarkerHandler.UPDATE_SINGLE_CLUSTER;
            message.obj = cluster;
            // Any pending update message is replaced by this one, sent 5 ms later.
            mMarkerHandler.removeMessages(MarkerHandler.UPDATE_SINGLE_CLUSTER);
            mMarkerHandler.sendMessageDelayed(message, 5);
        } else {
            cluster = new Cluster(latLng);
            mClusters.add(cluster);
            cluster.addClusterItem(clusterItem);
            Message message = Message.obtain();
            message.what = MarkerHandler.ADD_SINGLE_CLUSTER;
            message.obj = cluster;
            mMarkerHandler.sendMessage(message);
        }
    }

    /**
     * 根据一个聚合元素的中心点经纬度在聚合范围内获取这个可以被纳入的聚合点
     *
     * @param latLng   latLng
     * @param clusters clusters
     * @return cluster
     */
    private Cluster getCluster(LatLng latLng, List<Cluster> clusters) {
        for (Cluster cluster : clusters) {
            LatLng clusterCenterPoint = cluster.getCenterLatLng();
            double distance = AMapUtils.calculateLineDistance(latLng, clusterCenterPoint);
            // Returns the first cluster whose center is closer than mClusterDistance; at zoom 19
            // or above nothing merges, so each visible item gets its own cluster. At zoom 18.5 a
            // point 80 m away with a 100 m distance joins.
            if (distance < mClusterDistance && mAMap.getCameraPosition().zoom < 19) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * 获取每个聚合点的绘制样式
     */
    private BitmapDescriptor getBitmapDes(Cluster cluster) {
        int num = cluster.getClusterCount();
        // A custom renderer gets the count and the first item; without one, or when it returns
        // null, a TextView on cluster_background is drawn, showing the count only when it is above
        // 1.
        BitmapDescriptor bitmapDescriptor = mClusterRender == null ? null : mClusterRender.getBitmapDescriptor(num, cluster.getClusterItems().get(0)); //自定义的显示在地图上的Marker样式
        if (mClusterRender == null || bitmapDescriptor == null) {
            TextView textView = new TextView(mContext);
            if (num > 1) {
                textView.setText(String.valueOf(num));
            }
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setBackgroundResource(R.drawable.cluster_background);
            bitmapDescriptor = BitmapDescriptorFactory.fromView(textView);
        }
        return bitmapDescriptor;
    }

    /**
     * Rebuilds the icon from the cluster's current count and item.
     */
    private void updateCluster(Cluster cluster) {
        Marker marker = cluster.getMarker();
        // A cluster whose marker isn't added yet gets the current icon when it is.
        if (marker == null) {
            return;
        }
        BitmapDescriptor descriptor = getBitmapDes(cluster);
        marker.setIcon(descriptor);
    }

    private void recycleBitmap(Bitmap bitmap) {
    }

    public void clear() {
        // Raised first so a running calculation stops, then lowered after everything is emptied;
        // queued handler messages are not removed here.
        mIsCanceled = true;
        synchronized (lock) {
            for (Marker marker : mAddMarkers) {
                marker.destroy();
            }
            if (mClusterItems != null) {
                mClusterItems.clear();
            }
            mClusters.clear();
            mAddMarkers.clear();
        }
        mIsCanceled = false;
    }

    /**
     * 刷新集群
     */
    public void refreshClusters() {
        // Only clusters holding one item get their icon rebuilt. Under the lock, since the
        // calculation thread rebuilds mClusters.
        synchronized (lock) {
            // Only clusters holding one item get their icon rebuilt, under the lock, since the
            // calculation thread rebuilds mClusters.
            for (Cluster cluster : mClusters) {
                if (cluster.getClusterCount() == 1) {
                    updateCluster(cluster);
                }
            }
        }
    }


}
