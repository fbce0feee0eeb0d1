/*
 * Answers a Flutter location request with a single position fix, always replying through the given
 * Result with a JSON string. getLocation picks the provider from the map type, and only AMAP leads
 * to a real fix. For AMAP, a one-shot client is configured and started, and its listener passes
 * the fix through PositionConvertUtils.gcj_To_Gps84 before replying. Every failure path replies
 * "{}" instead of an error, so the caller must read an empty object as "no location".
 */
package com.talvanor.map.location;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.MapType;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.PositionConvertUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * @className HatLocationManager
 * @desc 定位到当前位置
 */
public class HatLocationManager {
    private static String TAG = "HatLocationManager";

    /**
     * 获取定位
     * @param context context
     * @param result result
     * @param type type
     */
    public static void getLocation(Context context, MethodChannel.Result result,MapType type) {
        // Every MapType other than AMAP falls to default and is answered at once with "{}", so the
        // Dart future still completes.
        switch (type){
            case AMAP:
                getLocationByAMap(context, result);
                break;
            default:
                result.success("{}");
                break;
        }
    }

    /**
     * 高德地图定位
     * @param context context
     * @param result result
     */
    private static void getLocationByAMap(Context context, MethodChannel.Result result) {
        try{
            // A new client per request; it is stopped and destroyed once the first answer arrives.
            AMapLocationClient locationClient = new AMapLocationClient(context);
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    MapLog.d(TAG, "onLocationChanged: " + location);
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                    // A failed location (no permission, no signal, timeout) is answered as no
                    // location, like the other failures here.
                    if (location.getErrorCode() != 0) {
                        result.success("{}");
                        return;
                    }
                    // The coordinates sent back are the converted ones from gcj_To_Gps84, not the
                    // raw AMap latitude and longitude.
                    Position gps84 = PositionConvertUtils.gcj_To_Gps84(location.getLatitude(), location.getLongitude());
                    Map<String, Object> data = new HashMap<>();
                    data.put("param:latitude", gps84.getLatitude());
                    data.put("param:longitude", gps84.getLongitude());
                    // The reply has the shape {"param:json": {"param:latitude": lat,
                    // "param:longitude": lng}} as one JSON string. Unlike the geocode replies in
                    // MapPlugin, the inner value here is a map, not a further JSON string.
                    Map<String, Object> map = new HashMap<>();
                    map.put("param:json", data);
                    result.success(JSON.toJSONString(map));
                }
            });
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Once-location mode makes the client deliver one fix, which matches the teardown
            // inside the listener; the listener does not expect a second call.
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(false);
            // The network timeout is 20000 ms, i.e. 20 seconds.
            option.setHttpTimeOut(20000L);
            option.setInterval(2000);
            option.setLocationCacheEnable(true);
            locationClient.setLocationOption(option);
            locationClient.startLocation();
        }catch (Exception e){
            e.printStackTrace();
            result.success("{}");
        }
    }
}
