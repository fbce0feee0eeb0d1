/*
 * Flutter platform view that hosts a Google MapView and sets up the feature implementations once
 * the map is ready. A GoogleMap keeps one marker-click, camera-move and camera-idle listener each,
 * so this view installs its own dispatchers and forwards events to lists of implementations. The
 * constructor starts the MapView and asks for the map asynchronously. onMapReady then sets the
 * info window adapter and the dispatchers, and calls initImpl, which builds every implementation
 * on the same map and channel and registers them in the lists. release stops the MapView, clears
 * the map and empties the lists.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.talvanor.map.BaseMapView;
import com.talvanor.map.util.MapLog;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GMapView extends BaseMapView implements OnMapReadyCallback {

    private final static String TAG = "GMapView";

    MapView mapView;
    GoogleMap gMap;

    /**
     * Filled only in initImpl. Their order decides which implementation sees an event first.
     */
    private final List<GoogleMap.OnMarkerClickListener> markerClickListeners;
    private final List<GoogleMap.OnCameraMoveListener> cameraMoveListeners;
    private final List<GoogleMap.OnCameraIdleListener> cameraIdleListeners;

    private final GoogleMap.OnCameraMoveListener cameraMoveListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            for (GoogleMap.OnCameraMoveListener listener : cameraMoveListeners) {
                listener.onCameraMove();
            }
        }
    };
    private final GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            for (GoogleMap.OnCameraIdleListener listener : cameraIdleListeners) {
                listener.onCameraIdle();
            }
        }
    };
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Stops at the first listener that returns true. The dispatcher always returns true to
            // the map, which suppresses the map's own default marker-click handling.
            for (GoogleMap.OnMarkerClickListener listener : markerClickListeners) {
                if (listener.onMarkerClick(marker)) {
                    break;
                }
            }
            return true;
        }
    };

    public GMapView(Context context, BinaryMessenger messenger, JSONObject arg) {

        super(context, messenger, arg);
        // Created here so the dispatchers never iterate a null list, even before onMapReady.
        markerClickListeners = new ArrayList<>();
        cameraMoveListeners = new ArrayList<>();
        cameraIdleListeners = new ArrayList<>();
        init(context, messenger, arg);
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void dispose() {
        MapLog.d(TAG, "google mapview dispose");
        release();
    }

    private void init(Context context, BinaryMessenger messenger, JSONObject arg) {

        mapView = new MapView(context);
        // The MapView lifecycle is driven by hand, straight to resumed with no saved state.
        // release runs the same steps in reverse.
        mapView.onCreate(null);
        mapView.onStart();
        mapView.onResume();

        try {
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without Play services, getMapAsync is never called, so gMap and every implementation
        // stay null.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            mapView.getMapAsync(this);
        }
    }

    @Override
    protected void release() {
        super.release();
        MapLog.d(TAG, "GMapView release");
        if (mapView != null) {
            mapView.onPause();
            mapView.onStop();
            mapView.onDestroy();
            mapView = null;
        }

        if (gMap != null) {
            // clear removes everything drawn on the map before the reference is dropped.
            gMap.clear();
            gMap = null;
        }

        // Emptied lists make any late dispatcher call a no-op.
        markerClickListeners.clear();
        cameraIdleListeners.clear();
        cameraMoveListeners.clear();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {

        gMap = googleMap;

        //setting and custom infoWindow view
        gMap.setInfoWindowAdapter(new GMapInfoWindowAdapter(context));

        gMap.setOnMarkerClickListener(markerClickListener);
        gMap.setOnCameraMoveListener(cameraMoveListener);
        gMap.setOnCameraIdleListener(cameraIdleListener);

        initImpl();
    }

    private void initImpl() {
        // Every implementation shares this view's context, channel and map.
        basicImpl = new BasicGMapImpl(context, methodChannel, gMap);
        markerImpl = new MarkerGMapImpl(context, methodChannel, gMap);
        traceImpl = new TraceGMapImpl(context, methodChannel, gMap);
        shapeImpl = new ShapeGMapImpl(context, methodChannel, gMap);
        searchImpl = new SearchGMapImpl(context, methodChannel, gMap);
        clusterImpl = new ClusterGMapImpl(context, methodChannel, gMap);

        // The marker implementation gets clicks first, and the cluster implementation second.
        markerClickListeners.add((MarkerGMapImpl) markerImpl);
        markerClickListeners.add((ClusterGMapImpl) clusterImpl);
        // ClusterGMapImpl made its manager the map's idle listener: it joins the list instead.
        cameraIdleListeners.add(((ClusterGMapImpl) clusterImpl).clusterManager);
        gMap.setOnCameraIdleListener(cameraIdleListener);

        cameraMoveListeners.add((BasicGMapImpl) basicImpl);

        // Idle events reach the cluster manager first and then the basic implementation, which
        // sends event:camera_change_end.
        cameraIdleListeners.add((BasicGMapImpl) basicImpl);
    }
}
