/*
 * Creates the platform view for each Flutter map widget. The creation params are decoded by
 * JSONMessageCodec into an org.json JSONObject, and their map type picks a Google or an AMap view.
 * Both kinds share the one messenger given at construction.
 */
package com.talvanor.map;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvanor.amap.AMapView;
import com.talvanor.gmap.GMapView;
import com.talvanor.map.constants.MapType;
import com.talvanor.map.util.MapLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONObject;

public class MapViewFactory extends PlatformViewFactory {
    private static final String TAG = MapViewFactory.class.getSimpleName();

    private BinaryMessenger messenger;

    public MapViewFactory(@NonNull BinaryMessenger binaryMessenger) {
        // This codec turns the widget's creation params into the JSONObject that create casts args
        // to.
        super(JSONMessageCodec.INSTANCE);

        MapLog.d(TAG, "MapViewFactory constructor.....");

        this.messenger = binaryMessenger;
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int viewId, @Nullable Object args) {
        MapLog.d(TAG, "create.....viewId: " + viewId + ", args: " + args);

        PlatformView mapView;

        // If the Dart side passes no creation params, args is null and the optInt call throws.
        JSONObject params = (JSONObject) args;

        // optInt returns 0 when the key is missing.
        int type = params.optInt("param:map_type");
        MapLog.d(TAG, "map type is " + type);

        // Only GOOGLE yields a GMapView. Every other value, including an unmatched one, yields an
        // AMapView.
        switch (MapType.fromValue(type)) {
            case GOOGLE:
                mapView = new GMapView(context, messenger, params);
                break;
            default:
                mapView = new AMapView(context, messenger, params);
                break;
        }

        return mapView;
    }
}
