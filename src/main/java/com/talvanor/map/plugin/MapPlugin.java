/*
 * Flutter plugin entry point. On attach it opens the "map_plugin" method channel, registers the
 * "hat_map_view" platform view factory, and initializes the geocoder and image cache with the
 * application context. onMethodCall routes each method name to one of four actions: setting the
 * AMap API key, reverse geocoding a JSON list of positions with the Android Geocoder or with AMap,
 * or taking a one-shot location fix. The geocoding and location branches complete result later,
 * from callbacks, rather than before their break. Arguments and replies travel as JSON strings
 * under the key "param:json".
 */
package com.talvanor.map.plugin;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.amap.api.maps.MapsInitializer;
import com.talvanor.map.MapViewFactory;
import com.talvanor.map.bean.KeyOption;
import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.search.Address;
import com.talvanor.map.constants.MapType;
import com.talvanor.map.interfaces.IGeocodeSearchListener;
import com.talvanor.map.location.HatLocationManager;
import com.talvanor.map.util.GeocodeAddressUtil;
import com.talvanor.map.util.ImageCacheUtil;
import com.talvanor.map.util.MapLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class  MapPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Application context, kept for location requests.
   */
  private Context context;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "map_plugin");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    registerViews(flutterPluginBinding);
    init(flutterPluginBinding.getApplicationContext());
  }

  /**
   * 上下文初始化
   * @param context context
   */
  private void init(Context context) {
    GeocodeAddressUtil.init(context.getApplicationContext());
    // ImageCacheUtil does not override sizeOf, so LruCache counts one unit per entry. A max size
    // of 20 therefore means at most 20 cached bitmaps, with the least recently used one evicted
    // and recycled on the 21st.
    ImageCacheUtil.init(context, 20);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
    switch (call.method) {
      // This method name replies with the Android release string, for example "Android 13".
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "method:init_key": {
        // A missing key or null JSON skips setting the key silently; the call completes either way.
        KeyOption keyOption = JSONObject.parseObject((String) call.argument("param:json"), KeyOption.class);
        if(keyOption != null && keyOption.getGeoAndroidKey() != null){
          try{
            // Failures here are only logged, and the success reply below is still sent.
            MapsInitializer.setApiKey(keyOption.getGeoAndroidKey());
          }catch (Exception e){
            MapLog.e("MapPlugin", e.getMessage());
          }
        }
        result.success(null);
      }
      break;
      // "param:json" is a JSON array of Position. The reply is double-encoded: for example
      // {"param:json":"[{...},{...}]"}, where the inner array is itself a string, so the Dart side
      // has to decode twice.
      case "method:get_address": {
        String jsonString = call.argument("param:json");
        List<Position> positions = JSON.parseArray(jsonString, Position.class);
        // The listener is called from the GeocodeAddressUtil executor, so result is completed on
        // that thread, after onMethodCall has returned.
        GeocodeAddressUtil.getAndroidRegeocodeAddresses(positions, new IGeocodeSearchListener() {
          @Override
          public void onRegeocodeAddress(List<Address> addresses) {
            Map<String, Object> map = new HashMap<>();
            map.put("param:json", JSON.toJSONString(addresses));
            result.success(JSON.toJSONString(map));
          }
        });
      }
      break;
      // Same request and reply shapes as "method:get_address", but the lookup goes through the
      // AMap search service.
      case "method:get_address_amap": {
        String jsonString = call.argument("param:json");
        List<Position> positions = JSON.parseArray(jsonString, Position.class);
        GeocodeAddressUtil.getAmapRegeocodeAddresses(positions, new IGeocodeSearchListener() {
          @Override
          public void onRegeocodeAddress(List<Address> addresses) {
            Map<String, Object> map = new HashMap<>();
            map.put("param:json", JSON.toJSONString(addresses));
            result.success(JSON.toJSONString(map));
          }
        });
        }
      break;
      case "method:get_location": {
        // "param:json" holds an object with an integer "param:map_type". fastjson's getIntValue
        // reads a missing key as 0, which is then passed to MapType.fromValue.
        JSONObject jsonObject = JSONObject.parseObject((String) call.argument("param:json"));
        int mapType = jsonObject.getIntValue("param:map_type");
        HatLocationManager.getLocation(context, result, MapType.fromValue(mapType));
      }
      break;
      default:
        // Any unknown method name reports notImplemented to Flutter.
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared here, so calls arriving afterwards are no longer routed to this
    // plugin.
    channel.setMethodCallHandler(null);
  }

  /**
   * 注册地图视图
   * @param flutterPluginBinding flutterPluginBinding
   */
  private void registerViews(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The view type "hat_map_view" is the name the Dart side uses to create a map view. The
    // factory is given the binary messenger.
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("hat_map_view",
            new MapViewFactory(flutterPluginBinding.getBinaryMessenger()));
  }

}
