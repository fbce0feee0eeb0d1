/*
 * Provides location, layer switching and camera reporting for the AMap view. startLocation lazily
 * builds the location client and enables the my-location layer, then each fix with error code zero
 * is converted and sent to Flutter as event:location_change. As one of AMapView's camera listeners
 * it sends the camera target as event:camera_change while moving and event:camera_change_end when
 * done. release destroys the client and clears the shared references, after which location
 * callbacks send nothing.
 */
package com.talvanor.amap;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.MyLocationStyle;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.Constants;
import com.talvanor.map.interfaces.IBasic;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.PositionConvertUtils;

import io.flutter.plugin.common.MethodChannel;

public class BasicAMapImpl extends BaseAMapImpl implements IBasic, AMap.OnCameraChangeListener {

    private static final String TAG = "BasicAMapImpl";

    private MyLocationStyle myLocationStyle;
    private AMapLocationClient locationClient;

    public BasicAMapImpl(Context context, MethodChannel methodChannel, AMap aMap) {
        super(context, aMap, methodChannel);
    }

    @Override
    public void startLocation() {
        // The client is created only once; if its constructor throws, initUserLocation reports
        // that failure to the caller and the next call tries again.
        if (locationClient == null) {
            initUserLocation();
        }
        // Each call requests a fresh fix, because the option below is single-shot.
        locationClient.startLocation();
    }

    @Override
    public void switchLayer(int layer, boolean enable) {
        MapLog.d(TAG, "switchLayer: " + layer + ", show: " + enable);
        // 1: satellite layer on/off, 2: traffic layer on/off
        switch (layer) {
            // Turning satellite off returns to the normal map type, whatever type was set before.
            case Constants.LayerType.satellite:
                if (enable) {
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else {
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
                break;
            // Layer values other than satellite and traffic fall through with no change.
            case Constants.LayerType.traffic:
                aMap.setTrafficEnabled(enable);
                break;
        }
    }

    @Override
    public void release() {
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        // The location listener checks methodChannel, so clearing it here drops any fix that
        // arrives after release.
        context = null;
        methodChannel = null;
        aMap = null;
    }

    private void initUserLocation() {
        try {
            locationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
            // Throwing here happens before the style, listener and option are set, so no partial
            // setup is left behind.
            throw new IllegalStateException("location client not created", e);
        }

        myLocationStyle = new MyLocationStyle();
        // The my-location layer uses a 2000 ms interval and a custom blue-point icon.
        myLocationStyle.interval(2000L);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.location_blue_point));
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setMyLocationEnabled(true);

        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                MapLog.d(TAG, "onLocationChanged: " + aMapLocation);
                // A failed request (nonzero error code) carries no position, so nothing is sent.
                if (methodChannel == null || aMapLocation.getErrorCode() != 0) {
                    return;
                }
                // The fix is converted back to a GPS coordinate with gcj_To_Gps84 before being
                // serialized to JSON.
                Position position = PositionConvertUtils.gcj_To_Gps84(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                methodChannel.invokeMethod("event:location_change", JSON.toJSONString(position));
            }
        });

        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Single-shot mode gives one fix per startLocation call, and the request waits up to 20000
        // ms and may use a cached location.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(false);
        option.setNeedAddress(true);
        option.setHttpTimeOut(20000L);
        option.setInterval(2000L);
        option.setLocationCacheEnable(true);
        locationClient.setLocationOption(option);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The converted values are copied into a fresh Position, so any other fields of the
        // converted result stay out of the JSON.
        Position position = PositionConvertUtils.gcj_To_Gps84(cameraPosition.target.latitude, cameraPosition.target.longitude);
        Position target = new Position();
        target.setLatitude(position.getLatitude());
        target.setLongitude(position.getLongitude());
        methodChannel.invokeMethod("event:camera_change", JSON.toJSONString(target));
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        Position position = PositionConvertUtils.gcj_To_Gps84(cameraPosition.target.latitude, cameraPosition.target.longitude);
        Position target = new Position();
        target.setLatitude(position.getLatitude());
        target.setLongitude(position.getLongitude());
        // Same payload as onCameraChange, sent under the end event name once the movement stops.
        methodChannel.invokeMethod("event:camera_change_end", JSON.toJSONString(target));
    }
}
