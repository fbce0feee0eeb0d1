/*
 * Hosts an AMap TextureMapView as a Flutter platform view and routes its map events to the feature
 * objects built in initImpl. The constructor records privacy consent with the map and search SDKs,
 * then init creates the view, sets up the map controller and builds the basic, marker, trace,
 * shape, cluster and search implementations. All of these share one AMap and the inherited method
 * channel. Map-level listeners fan marker clicks and camera changes out to the registered
 * implementations, and a long press goes to Flutter as a converted coordinate. release destroys
 * the map view and drops the AMap reference.
 */
package com.talvanor.amap;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.ServiceSettings;
import com.talvanor.map.BaseMapView;
import com.talvanor.map.bean.Position;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.PositionConvertUtils;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapView extends BaseMapView {

    private static final String TAG = "AMapView";

    private AMap aMap;
    private TextureMapView mapView;

    /**
     * Marker clicks are offered in insertion order, so the marker implementation sees a click
     * before the cluster implementation.
     */
    private List<AMap.OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    /**
     * Each camera event reaches every listener here, the basic implementation first and then the
     * cluster one.
     */
    private List<AMap.OnCameraChangeListener> cameraChangeListeners = new ArrayList<>();

    public AMapView(Context context, BinaryMessenger binaryMessenger, JSONObject params) {
        super(context, binaryMessenger, params);
        // Consent is recorded before init because init constructs the TextureMapView and obtains
        // the AMap from it.
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
        init(params);
    }

    @Override
    public View getView() {
        MapLog.d(TAG, "get view...");
        return mapView;
    }

    @Override
    public void dispose() {
        MapLog.d(TAG, "dispose...");
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        MapLog.d(TAG, "onFlutterViewAttached: " + flutterView);
    }

    @Override
    public void onFlutterViewDetached() {
        MapLog.d(TAG, "onFlutterViewDetached");
    }

    private void init(JSONObject params) {
        mapView = new TextureMapView(context);
        // Called with null, so no saved instance state is restored, and it runs before
        // initMapController asks the view for its map.
        mapView.onCreate(null);
        try {
            // A missing or non-boolean param:zoom_ui_enable throws at the zoom-control line, after
            // the listeners are set, so only the scale control is skipped and initImpl still runs.
            initMapController(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initImpl();
    }

    private void initMapController(JSONObject param) throws JSONException {
        // getMap is fetched only while aMap is unset, so an existing map instance is reused.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setOnMapLoadedListener(mapLoadedListener);
        aMap.setOnMarkerClickListener(markerClickListener);
        aMap.setOnCameraChangeListener(cameraChangeListener);
        aMap.setOnMapLongClickListener(onMapLongClickListener);
        aMap.getUiSettings().setZoomControlsEnabled(param.getBoolean("param:zoom_ui_enable"));
        aMap.getUiSettings().setScaleControlsEnabled(true);
    }

    private void initImpl() {
        basicImpl = new BasicAMapImpl(context, methodChannel, aMap);
        markerImpl = new MarkerAMapImpl(context, methodChannel, aMap);
        traceImpl = new TraceAMapImpl(context, methodChannel, aMap);
        shapeImpl = new ShapeAMapImpl(context, methodChannel, aMap);
        clusterImpl = new ClusterAMapImpl(context, methodChannel, aMap);
        searchImpl = new SearchAMapImpl(context, methodChannel, aMap);
        // The casts need the concrete implementations to be AMap listeners, and the order of these
        // adds decides the dispatch order above.
        markerClickListeners.add((MarkerAMapImpl) markerImpl);
        markerClickListeners.add((ClusterAMapImpl) clusterImpl);
        cameraChangeListeners.add((BasicAMapImpl) basicImpl);
        cameraChangeListeners.add((ClusterAMapImpl) clusterImpl);
    }

    private final AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Stop at the first listener that consumes the click
            for (AMap.OnMarkerClickListener listener : markerClickListeners) {
                if (listener.onMarkerClick(marker)) {
                    break;
                }
            }
            // Returning true reports the click as handled to the map even when no listener
            // consumed it.
            return true;
        }
    };

    private final AMap.OnCameraChangeListener cameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            for (AMap.OnCameraChangeListener listener : cameraChangeListeners) {
                listener.onCameraChange(cameraPosition);
            }
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            for (AMap.OnCameraChangeListener listener : cameraChangeListeners) {
                listener.onCameraChangeFinish(cameraPosition);
            }
        }
    };

    private final AMap.OnMapLongClickListener onMapLongClickListener = new AMap.OnMapLongClickListener() {

        @Override
        public void onMapLongClick(LatLng latLng) {
            // The map's coordinate is turned back into a GPS coordinate with gcj_To_Gps84, the
            // reverse direction of BaseAMapImpl.convert, and sent as a JSON string with
            // param:latitude and param:longitude keys.
            Position position = PositionConvertUtils.gcj_To_Gps84(latLng.latitude, latLng.longitude);
            Map<String, Object> map = new HashMap<>();
            map.put("param:latitude", position.getLatitude());
            map.put("param:longitude", position.getLongitude());
            methodChannel.invokeMethod("event:map_long_click", JSON.toJSONString(map));
        }
    };


    private final AMap.OnMapLoadedListener mapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            MapLog.d(TAG, "onMapLoaded...");
        }
    };

    @Override
    protected void release() {
        // super.release runs first, then the view is destroyed, and nulling aMap means a later
        // initMapController would fetch a fresh map.
        super.release();
        markerClickListeners.clear();
        mapView.onDestroy();
        aMap = null;
    }

}
