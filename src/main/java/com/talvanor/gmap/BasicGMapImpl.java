/*
 * Gets a single location fix for the user, switches the satellite and traffic layers, and reports
 * camera movement to Flutter over the method channel. startLocation creates the fused location
 * client on first use through initUserLocation. It then asks for high-accuracy updates and drops
 * the request after the first result, so each call sends at most one event:location_change.
 * onCameraMove and onCameraIdle are called by the listener lists in GMapView. Each reads the
 * camera target, skips repeats against the last position it sent, and sends the position as JSON.
 * release clears the map, context and channel fields inherited from the base class.
 */
package com.talvanor.gmap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.Constants;
import com.talvanor.map.interfaces.IBasic;
import com.talvanor.map.util.MapLog;

import io.flutter.plugin.common.MethodChannel;

/**
 * api for google map basic operate;
 */
class BasicGMapImpl extends BaseGMapImpl implements IBasic
        , GoogleMap.OnCameraMoveListener
        , GoogleMap.OnCameraIdleListener {

    private final static String TAG = "BasicGMapImpl";

    /**
     * Null until the first startLocation call that passes the permission check.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last target sent as event:camera_change_end, used to drop repeated idle events. It is reset
     * to null when a repeat is dropped.
     */
    private LatLng lastEndPosition;
    /**
     * Last target sent as event:camera_change, used to drop repeated move events.
     */
    private LatLng lastMovePosition;

    public BasicGMapImpl(Context context, MethodChannel methodChannel, GoogleMap map) {
        super(context, map, methodChannel);
    }

    @Override
    public void startLocation() {
        MapLog.i(TAG, "start get location");
        // Without fine or coarse location permission no fix is asked for.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (fusedLocationClient == null) {
            initUserLocation();
        }
        // The 10 * 1000 ms interval asks for a fix every 10 seconds, but the callback below keeps
        // only the first one.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10 * 1000)
                .build();
        fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                MapLog.i(TAG, "onLocationResult: " + locationResult);
                // Removing the callback on its first result makes each request one-shot.
                fusedLocationClient.removeLocationUpdates(this);
                Location location = locationResult.getLastLocation();
                // methodChannel is null after release, so a fix that arrives late sends nothing.
                if (location != null && methodChannel != null) {
                    Position position = new Position(location.getLatitude(), location.getLongitude());
                    methodChannel.invokeMethod("event:location_change", JSON.toJSONString(position));
                }
            }
        }, Looper.getMainLooper());
    }

    private void initUserLocation() {
        try {
            // If creating the client throws, the exception is only printed and fusedLocationClient
            // stays null.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setMyLocationEnabled needs a location permission, so the location layer is only turned
        // on when fine or coarse access is granted.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The built-in my-location button is hidden, while the location dot itself is shown.
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.setMyLocationEnabled(true);
    }

    @Override
    public void switchLayer(int layer, boolean open) {
        MapLog.d(TAG, "switchLayer: " + layer + ", show: " + open);
        // Layer codes other than satellite and traffic are ignored.
        switch (layer) {
            case Constants.LayerType.satellite:
                //Satellite
                if (open) {
                    // Turning satellite off always goes back to MAP_TYPE_NORMAL, not to whatever
                    // type was set before.
                    gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case Constants.LayerType.traffic:
                //traffic
                gMap.setTrafficEnabled(open);
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        gMap = null;
        context = null;
        methodChannel = null;
    }


    @Override
    public void onCameraMove() {
        LatLng position = gMap.getCameraPosition().target;
        // LatLng.equals(null) is false, so the first move after creation is always sent.
        if (position.equals(lastMovePosition)) {
            MapLog.d(TAG, "onCameraMove, the invalid position: " + position);
            return;
        }
        lastMovePosition = position;
        Position target = new Position();
        target.setLatitude(position.latitude);
        target.setLongitude(position.longitude);
        methodChannel.invokeMethod("event:camera_change", JSON.toJSONString(target));
    }

    @Override
    public void onCameraIdle() {
        LatLng position = gMap.getCameraPosition().target;
        // A target of exactly 0,0 is treated as invalid. A repeat also clears lastEndPosition, so
        // idles at the same point A alternate: A is sent, A is skipped, A is sent again.
        if (position.equals(lastEndPosition) || (position.latitude == 0 && position.longitude == 0)) {
            MapLog.d(TAG, "onCameraIdle, the invalid position: " + position);
            lastEndPosition = null;
            return;
        }
        lastEndPosition = position;
        Position target = new Position();
        target.setLatitude(position.latitude);
        target.setLongitude(position.longitude);
        methodChannel.invokeMethod("event:camera_change_end", JSON.toJSONString(target));
    }
}
