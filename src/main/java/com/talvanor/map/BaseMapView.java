/*
 * Base for the Flutter platform map views: it receives method-channel calls and routes each one to
 * the feature implementation that handles it. Subclasses fill the protected impl fields, and the
 * handler reads them at call time, skipping a call whose impl is null. Most arguments arrive as
 * JSON strings under "param:json" and are parsed with fastjson2 into bean classes. Each recognised
 * call is answered with success(null), and an unknown name with notImplemented. release
 * unregisters the handler and then releases every impl that is set.
 */
package com.talvanor.map;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.talvanor.map.bean.CircleOption;
import com.talvanor.map.bean.LineOption;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.bean.PoiQuery;
import com.talvanor.map.bean.PolygonOption;
import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.TraceOption;
import com.talvanor.map.constants.ZoomLevel;
import com.talvanor.map.interfaces.IBaseMap;
import com.talvanor.map.interfaces.IBasic;
import com.talvanor.map.interfaces.ICluster;
import com.talvanor.map.interfaces.IMarker;
import com.talvanor.map.interfaces.ISearch;
import com.talvanor.map.interfaces.IShape;
import com.talvanor.map.interfaces.ITrace;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MarkerUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;

import org.json.JSONException;

public abstract class BaseMapView implements PlatformView {

    private static final String TAG = BaseMapView.class.getSimpleName();

    /**
     * These may all stay null. A null impl turns its calls into no-ops that still reply with
     * success, so a subclass can support a subset of features.
     */
    protected IBasic basicImpl;
    protected ICluster clusterImpl;
    protected Context context;
    protected IMarker markerImpl;
    protected MethodChannel methodChannel;
    protected ISearch searchImpl;
    protected IShape shapeImpl;
    protected ITrace traceImpl;

    /**
     * Field initializers run before this body, so methodCallHandler already exists when init
     * registers it.
     */
    public BaseMapView(Context context, BinaryMessenger binaryMessenger, org.json.JSONObject params) {
        init(context, binaryMessenger, params);
    }

    @Override
    public void onFlutterViewAttached(@NonNull View flutterView) {
        MapLog.d(TAG, "onFlutterViewAttached: " + flutterView);
    }

    @Override
    public void onFlutterViewDetached() {
        MapLog.d(TAG, "onFlutterViewDetached");
    }

    /**
     * The channel name comes from the creation params, which gives each view its own channel.
     * Without a messenger or params, no channel is made and no calls are received.
     */
    private void init(Context context, BinaryMessenger binaryMessenger, org.json.JSONObject params) {
        this.context = context;
        if (binaryMessenger != null && params != null) {
            try {
                methodChannel = new MethodChannel(binaryMessenger, params.getString("param:channel_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            methodChannel.setMethodCallHandler(methodCallHandler);
        }
    }

    /**
     * Because the handler reads the impl fields at each call, a subclass may assign them after the
     * super constructor returns.
     */
    private final MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            MapLog.d(TAG, "map onMethodCall, method: " + call.method + "\nparams: " + call.arguments);

            switch (call.method) {
                case "method:add_marker": {
                    if (markerImpl == null) {
                        // Without its implementation the call does nothing; like every case that
                        // breaks, it is answered with success once the switch ends.
                        break;
                    }
                    // The JSON string is bound to MarkerOption by fastjson2, and its field names
                    // must match the bean's properties.
                    MarkerOption markerOption = JSONObject.parseObject((String) call.argument("param:json"), MarkerOption.class);
                    markerImpl.addMarker(markerOption);
                }
                break;

                case "method:add_markers": {
                    if (markerImpl == null) {
                        break;
                    }
                    List<MarkerOption> markerOptions = JSON.parseArray((String) call.argument("param:json"), MarkerOption.class);
                    markerImpl.addMarkers(markerOptions);
                }
                break;

                case "method:remove_marker": {
                    if (markerImpl == null) {
                        break;
                    }
                    markerImpl.removeMarker((String) call.argument("param:key"));
                }
                break;

                case "method:remove_markers": {
                    if (markerImpl == null) {
                        break;
                    }
                    // The keys arrive as a JSON array of strings.
                    List<String> keys = JSON.parseArray((String) call.argument("param:json"), String.class);
                    markerImpl.removeMarkers(keys);
                }
                break;

                case "method:update_markers": {
                    if (markerImpl == null) {
                        break;
                    }
                    List<MarkerOption> options = JSON.parseArray((String) call.argument("param:json"), MarkerOption.class);
                    markerImpl.updateMarkers(options);
                }
                break;

                case "method:clear_markers": {
                    if (markerImpl == null) {
                        break;
                    }
                    markerImpl.clearMarkers();
                }
                break;

                case "method:add_clusters": {
                    if (clusterImpl == null) {
                        break;
                    }
                    List<MarkerOption> clusters = JSON.parseArray((String) call.argument("param:json"), MarkerOption.class);
                    clusterImpl.addClusters(clusters);
                }
                break;

                case "method:update_clusters": {
                    if (clusterImpl == null) {
                        break;
                    }
                    List<MarkerOption> clusters = JSON.parseArray((String) call.argument("param:json"), MarkerOption.class);
                    clusterImpl.updateClusters(clusters);
                }
                break;

                case "method:remove_clusters": {
                    if (clusterImpl == null) {
                        break;
                    }
                    List<String> keys = JSON.parseArray((String) call.argument("param:json"), String.class);
                    clusterImpl.removeClusters(keys);
                }
                break;

                case "method:clear_clusters": {
                    if (clusterImpl == null) {
                        break;
                    }
                    clusterImpl.clearClusters();
                }
                break;

                case "method:remove_shape": {
                    if (shapeImpl == null) {
                        break;
                    }
                    // The key is passed through without a cast, so its type is whatever the codec
                    // decoded.
                    shapeImpl.remove(call.argument("param:key"));
                }
                break;

                case "method:move_marker":
                    if (markerImpl == null) {
                        break;
                    }
                    MarkerOption markerOption = JSON.parseObject((String) call.argument("param:json"), MarkerOption.class);
                    markerImpl.moveMarker(markerOption);
                    break;

                case "method:click_marker": {
                    if (markerImpl == null) {
                        break;
                    }
                    markerImpl.clickMarker(call.argument("param:key"), call.argument("param:selected"));
                }
                break;

                case "method:switch_layer": {
                    if (basicImpl == null) {
                        break;
                    }
                    // These are unboxed from the call arguments, so a missing argument throws
                    // before switchLayer is reached.
                    int mapType = call.argument("param:layer");
                    boolean show = call.argument("param:selected");
                    basicImpl.switchLayer(mapType, show);
                }
                break;

                case "method:add_line": {
                    if (shapeImpl == null) {
                        break;
                    }
                    LineOption lineOption = JSONObject.parseObject((String) call.argument("param:json"), LineOption.class);
                    shapeImpl.addLine(lineOption);
                }
                break;

                case "method:add_polygon": {
                  if (shapeImpl == null) {
                    break;
                  }
                  PolygonOption polygonOption = JSONObject.parseObject((String) call.argument("param:json"), PolygonOption.class);
                  shapeImpl.addPolygon(polygonOption);
                }
                break;

                case "method:add_circle": {
                    if (shapeImpl == null) {
                        break;
                    }
                    CircleOption circleOption = JSONObject.parseObject((String) call.argument("param:json"), CircleOption.class);
                    shapeImpl.addCircle(circleOption);
                }
                break;

                case "method:add_trace": {
                    if (traceImpl == null) {
                        break;
                    }
                    TraceOption traceOption = JSONObject.parseObject((String) call.argument("param:json"), TraceOption.class);

                    traceImpl.addTrace(traceOption);
                }
                break;

                case "method:start_move_trace":
                    if (traceImpl == null) {
                        break;
                    }
                    // The Google implementation treats cost_time as seconds. A missing value
                    // throws when it is unboxed.
                    int costTime = call.argument("param:cost_time");
                    int startIndex = call.argument("param:index");
                    traceImpl.startMove(startIndex, costTime);
                    break;

                case "method:stop_move_trace":
                    if (traceImpl == null) {
                        break;
                    }
                    traceImpl.stopMove();
                    break;

                case "method:move_camera": {
                    // No impl check is needed here, because moveCamera itself returns when
                    // basicImpl is null.
                    List<Position> positions = JSON.parseArray((String) call.argument("param:json"), Position.class);
                    String zoomLevel = call.argument("param:zoom_level");
                    int padding = call.argument("param:padding");
                    boolean animation = call.argument("param:animation_enable");
                    boolean convert = call.argument("param:position_convert");
                    moveCamera(positions, zoomLevel, padding, animation, convert);
                }
                break;

                case "method:set_trace_position": {
                    if (traceImpl == null) {
                        break;
                    }
                    Position position = JSONObject.parseObject((String) call.argument("param:json"), Position.class);
                    traceImpl.setPosition(position);
                }
                break;

                case "method:clear_trace": {
                    if (traceImpl == null) {
                        break;
                    }
                    traceImpl.clearTrace();
                }
                break;

                case "method:location": {
                    if (basicImpl == null) {
                        break;
                    }
                    basicImpl.startLocation();
                }
                break;

                case "method:poi_query": {
                    if (searchImpl == null) {
                        break;
                    }
                    PoiQuery poiQuery = JSONObject.parseObject((String) call.argument("param:json"), PoiQuery.class);
                    searchImpl.queryPoi(poiQuery);
                }
                break;

                case "method:show_plate_num": {
                    // This runs even with no marker or cluster impl, because the flag is also set
                    // for markers drawn later.
                    boolean show = call.argument("param:show_platenum");
                    showPlateNum(show);
                }
                break;

                case "method:release":
                    // release unregisters this handler, but the reply for this call is still sent
                    // below through result.
                    release();
                    break;

                default:
                    // The method returns here so the call is not also answered with success,
                    // because each call gets exactly one reply.
                    result.notImplemented();
                    return;
            }
            result.success(null);
        }
    };

    /**
     * 释放资源
     */
    protected void release() {
        MapLog.d(TAG, "BaseMapView release");

        // Unregistering first stops new calls from reaching the implementations while they are
        // being released.
        methodChannel.setMethodCallHandler(null);

        if (basicImpl != null) {
            basicImpl.release();
        }
        if (markerImpl != null) {
            markerImpl.release();
        }
        if (traceImpl != null) {
            traceImpl.release();
        }
        if (shapeImpl != null) {
            shapeImpl.release();
        }
        if (clusterImpl != null) {
            clusterImpl.release();
        }
        if (searchImpl != null) {
            searchImpl.release();
        }

        context = null;
    }

    private void showPlateNum(boolean show) {
        // The flag is static in MarkerUtil, and the refreshes below redraw the icons already on
        // the map with the new setting.
        MarkerUtil.setShowPlateNum(show);
        if (markerImpl != null) {
            markerImpl.refreshMarkers();
        }
        if (clusterImpl != null) {
            clusterImpl.refreshClusters();
        }
    }

    private void moveCamera(List<Position> positions,
                            String zoomLevel,
                            int padding,
                            boolean animationEnable,
                            boolean mapCoordinateConvert) {
        if (basicImpl == null) {
            return;
        }

        // An empty or null name means no zoom is given. A non-empty name must match a ZoomLevel
        // constant exactly, or valueOf throws.
        ZoomLevel zoom = null;
        if (!TextUtils.isEmpty(zoomLevel)) {
            zoom = ZoomLevel.valueOf(zoomLevel);
        }

        // This requires that basicImpl also implements IBaseMap. The positions are converted to
        // map coordinates before the camera moves to center on them.
        IBaseMap baseMap = (IBaseMap) basicImpl;
        baseMap.moveCameraCenter(baseMap.getMapPositions(positions, mapCoordinateConvert), zoom, padding, animationEnable);
    }
}
