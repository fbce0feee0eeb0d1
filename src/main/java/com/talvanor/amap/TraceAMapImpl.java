/*
 * Draws a recorded trace on an AMap map as one polyline with start and end markers, can ask the
 * AMap trace client to correct the points, and can move a marker along the trace while reporting
 * progress to Flutter. addTrace builds everything from a TraceOption; startMove, setPosition and
 * stopMove drive the moving overlay, which exists only after addTrace ran with smooth move
 * enabled. All markers go through one MarkerAMapImpl, and progress events are posted to a
 * main-thread handler before they reach the method channel. clearTrace removes the polyline and
 * moving overlay and clears the markers, while release also drops the context, channel and map
 * references.
 */
package com.talvanor.amap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.talvanor.amap.custom.TraceMoveOverlay;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.TraceOption;
import com.talvanor.map.constants.MarkerType;
import com.talvanor.map.interfaces.IMarker;
import com.talvanor.map.interfaces.ITrace;
import com.talvanor.map.util.ImageCacheUtil;
import com.talvanor.map.util.MapLog;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ITrace on BaseAMapImpl, whose constructor receives the context, map and channel that
 * the methods here read as context, aMap and methodChannel.
 */
class TraceAMapImpl extends BaseAMapImpl implements ITrace {
    private static final String TAG = TraceAMapImpl.class.getSimpleName();
    private Polyline polyline;
    private IMarker<Marker> markerImpl;
    private TraceMoveOverlay moveMarker;
    /**
     * Bound to the main looper so every progress event is sent to the channel from the main
     * thread; stopMove and release drop the posts still pending here.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // 开始移动的索引
    private int startIndex;
    /**
     * Points handed to the correction service; addTrace creates it only when correction is
     * requested, so it stays null for traces that never asked for it.
     */
    private List<TraceLocation> traceLocationList;



    public TraceAMapImpl(Context context, MethodChannel methodChannel,
                         AMap aMap) {
        super(context,aMap,  methodChannel);
        // Built on the same context, channel and map, so the start, end and moving markers land on
        // this map and are cleared through clearMarkers and release.
        markerImpl = new MarkerAMapImpl(context, methodChannel, aMap);
    }

    @Override
    public void addTrace(TraceOption traceOption) {
        // A null option or a null or empty position list leaves the current trace untouched; only
        // the previous polyline is removed before the new one is drawn.
        if (traceOption != null && traceOption.getPositions() != null && !traceOption.getPositions().isEmpty()) {
            if (null != polyline) {
                polyline.remove();
            }
            List<LatLng> latLngList = new ArrayList<>();
            if (traceOption.isCorrectTrace()) {
                traceLocationList = new ArrayList<>();
            }
            for (Position position : traceOption.getPositions()) {
                // Each position is converted once, and the same LatLng feeds both the polyline
                // and, when the list exists, a TraceLocation carrying the position's speed,
                // direction and time.
                LatLng latLng = getMapPosition(position, true);
                latLngList.add(latLng);
                if (traceLocationList != null) {
                    TraceLocation traceLocation = new TraceLocation(latLng.latitude, latLng.longitude, position.getSpeed(), position.getDirection(), position.getTime());
                    traceLocationList.add(traceLocation);
                }
            }
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(traceOption.getWidth()).addAll(latLngList);
            List<Integer> colorList = traceOption.getColors();
            // Color i gets texture i from getTraceLineView and index i in the index list, so three
            // colors give textures for each and the index list 0, 1, 2; with no colors only the
            // width is set.
            if (colorList != null && !colorList.isEmpty()) {
                List<BitmapDescriptor> textures = new ArrayList<>();
                List<Integer> textureIndexes = new ArrayList<>();
                for (int i = 0; i < colorList.size(); i++) {
                    textures.add(getTraceLineView(colorList.get(i)));
                    textureIndexes.add(i);
                }
                polylineOptions.setCustomTextureList(textures);
                polylineOptions.setCustomTextureIndex(textureIndexes);
            }
            polyline = aMap.addPolyline(polylineOptions);
            // start
            MarkerOption markerStart = new MarkerOption();
            // Anchor (0.5, 1.0) puts the bottom-center of the icon on the first point, and the
            // marker is made non-clickable.
            markerStart.setMarkerType(MarkerType.trackStart);
            Position startPosition = traceOption.getPositions().get(0);
            markerStart.setPosition(new Position(startPosition.getLatitude(), startPosition.getLongitude()));
            markerStart.setKey("track_start");
            markerStart.setAnchorX(0.5f);
            markerStart.setAnchorY(1.0f);
            markerImpl.addMarker(markerStart).setClickable(false);

            // end
            MarkerOption markerEnd = new MarkerOption();
            markerEnd.setMarkerType(MarkerType.trackEnd);
            // The last position marks the end; with a single position the start and end markers
            // share one coordinate.
            Position endPosition = traceOption.getPositions().get(traceOption.getPositions().size() - 1);
            markerEnd.setPosition(new Position(endPosition.getLatitude(), endPosition.getLongitude()));
            markerEnd.setKey("track_end");
            markerEnd.setAnchorX(0.5f);
            markerEnd.setAnchorY(1.0f);
            markerImpl.addMarker(markerEnd).setClickable(false);

            // Correction runs after the polyline is drawn, so the line on the map is built from
            // the converted raw points.
            if (traceOption.isCorrectTrace()) {
                correct();
            }
            // The overlay is built only when none exists, so a later addTrace keeps the earlier
            // overlay and its points until clearTrace or release sets it to null.
            if (traceOption.isEnableSmoothMove()) {
                initMoveMarker(traceOption.getPositions());
            }
        }
    }

    /**
     * 轨迹纠偏
     */
    private void correct() {
        try {
            LBSTraceClient.getInstance(context)
                    .queryProcessedTrace( //sdk轨迹纠偏服务
                            1,             //轨迹服务ID
                            traceLocationList,                 //放置轨迹纠偏点的集合
                            LBSTraceClient.TYPE_AMAP, //坐标类型
                            new TraceListener() { //实现轨迹纠偏回调接口
                                @Override
                                public void onRequestFailed(int lineID, String errorInfo) {
                                    MapLog.d(TAG, "onRequestFailed: " + errorInfo);
                                }

                                @Override
                                public void onTraceProcessing(int lineID, int index, List<LatLng> segments) {
                                    MapLog.d(TAG, "onTraceProcessing: " + lineID);
                                }

                                @Override
                                public void onFinished(int lineID, List<LatLng> linepoints, int distance, int watingtime) {
                                    MapLog.d(TAG, "onFinished...");
                                }
                            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化轨迹移动对象
     *
     * @param positions positions
     */
    private void initMoveMarker(List<Position> positions) {
        if (null == moveMarker) {
            MarkerOption moveMarkerOption = new MarkerOption();
            // Centered anchor (0.5, 0.5) so the icon sits on the current point as it moves.
            moveMarkerOption.setMarkerType(MarkerType.trackPositionNoDirection);
            moveMarkerOption.setKey("track_position");
            moveMarkerOption.setAnchorX(0.5f);
            moveMarkerOption.setAnchorY(0.5f);
            moveMarkerOption.setNeedConvert(false);
            Marker marker = markerImpl.addMarker(moveMarkerOption);
            marker.setClickable(false);
            moveMarker = new TraceMoveOverlay(aMap, marker);
            // The overlay receives the original Position list, not the converted LatLngs used for
            // the polyline.
            moveMarker.setPoints(positions, context);
            moveMarker.setMoveListener(new TraceMoveOverlay.MoveListener() {
                @Override
                public void move(int index, long time, long timeTotal, double distance) {
                    // Events arriving after clearTrace or release set the overlay to null are
                    // dropped.
                    if(moveMarker==null){
                        return;
                    }
                    // Sent on the main thread as event:trace_progress with a JSON string; index 12
                    // and distance 345.8 give param:index 12 and param:distance 345, since the
                    // cast truncates.
                    handler.post(() -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("param:index", index);
                        map.put("param:distance", (int) distance);
                        methodChannel.invokeMethod("event:trace_progress", JSON.toJSONString(map));
                    });
                }
            });
        }
    }

    @Override
    public void startMove(int startIndex, int duration) {
        // Needs the overlay created by addTrace with smooth move enabled; the index and duration
        // are passed straight to it.
        this.startIndex = startIndex;
        moveMarker.startMove(startIndex, duration);
    }

    @Override
    public void setPosition(Position position) {
        if (null != moveMarker) {
            // Rotation comes from the position's direction and is applied before the marker moves
            // to the converted point.
            moveMarker.setRotate(position.getDirection());
            moveMarker.setPosition(getMapPosition(position,true));
        }
    }

    @Override
    public void stopMove() {
        if (null != moveMarker) {
            moveMarker.stopMove();
        }
        // Progress events already posted but not yet run are discarded, so none reach Flutter
        // after the stop.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        // Tears down the polyline, overlay and markers before the references below are cleared,
        // since those steps still use them.
        if (null != polyline) {
            polyline.remove();
        }
        if (null != moveMarker) {
            moveMarker.destroy();
            moveMarker = null;
        }
        markerImpl.release();
        // Progress posts still queued would reach the channel after it is cleared below.
        handler.removeCallbacksAndMessages(null);
        context = null;
        methodChannel = null;
        aMap = null;
    }

    private BitmapDescriptor getTraceLineView(int color) {
        BitmapDescriptor descriptor;
        // Exact ARGB matches: one value selects road_g, two values select road_y, and every other
        // color falls to road_o; bitmaps are loaded through ImageCacheUtil with the current
        // context.
        if (color == 0xFF27B087) {
            descriptor = BitmapDescriptorFactory
                    .fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_g));
        } else if (color == 0xFFEAB033 || color == 0xFFE68A2F) {
            descriptor = BitmapDescriptorFactory
                    .fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_y));
        } else {
            descriptor = BitmapDescriptorFactory
                    .fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_o));
        }
        return descriptor;
    }

    @Override
    public void clearTrace() {
        // Fields are set to null so later calls to release, setPosition or stopMove skip these
        // objects.
        if (null != polyline) {
            polyline.remove();
            polyline = null;
        }

        if (null != moveMarker) {
            moveMarker.destroy();
            moveMarker = null;
        }

        markerImpl.clearMarkers();
    }
}
