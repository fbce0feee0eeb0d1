/*
 * Draws a recorded route on a Google map and animates a marker along it. addTrace builds one
 * polyline with a texture per segment, places start and end markers through a MarkerGMapImpl owned
 * by this object, and keeps the route's positions. startMove reads those positions, spreads a run
 * time over the segments by their length, and queues one main-thread step per point. Each step
 * moves the marker and reports progress over the method channel. stopMove, clearTrace and release
 * cancel every queued step before they change the shared state.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.TraceOption;
import com.talvanor.map.constants.MarkerType;
import com.talvanor.map.interfaces.IMarker;
import com.talvanor.map.interfaces.ITrace;
import com.talvanor.map.util.ImageCacheUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TraceGMapImpl extends BaseGMapImpl implements ITrace {
    private static final String TAG = "TraceGMapImpl";

    /**
     * The moving marker, created once by initMoveMarker and kept across later addTrace calls. It
     * stays null before the first trace and after clearTrace or release, and setPosition does
     * nothing while it is null.
     */
    private Marker moveMarker;
    private Polyline polyline;
    private int startIndex;
    /**
     * The route kept from the last addTrace call. startMove needs it and returns at once while it
     * is null.
     */
    private List<Position> positions;
    /**
     * Bound to the main looper, so every queued step runs on the UI thread. Removing its callbacks
     * cancels only the steps posted through this instance.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The marker implementation for the start, end and moving markers. clearTrace clears it and
     * release releases it.
     */
    private IMarker<Marker> markerImpl;

    public TraceGMapImpl(Context context, MethodChannel methodChannel, GoogleMap gMap) {
        super(context, gMap, methodChannel);

        markerImpl = new MarkerGMapImpl(context, methodChannel, gMap);
    }

    @Override
    public void addTrace(TraceOption traceOption) {
        // A missing option or an empty route draws nothing and leaves any earlier polyline,
        // markers and positions in place.
        if (traceOption == null || traceOption.getPositions() == null || traceOption.getPositions().isEmpty()) {
            return;
        }
        // Removing the old line first keeps one polyline for each instance, because the field is
        // overwritten further down.
        if (polyline != null) {
            polyline.remove();
        }
        List<Integer> colors = traceOption.getColors();

        // This list is what startMove and its progress events later index into.
        positions = traceOption.getPositions();

        PolylineOptions polylineOptions = new PolylineOptions();
        // With a single position no point is added. An empty polyline is still drawn, and the
        // start and end markers both go on that one point.
        if (positions != null && positions.size() > 1) {
            // point is the first position and prePoint is the second, so the first add() lays down
            // segment 0 to 1.
            LatLng point = getMapPosition(positions.get(0), true);
            LatLng prePoint = getMapPosition(positions.get(1), true);
            // The colour for a segment is read at the index of its start point, so colors must hold
            // an entry for each segment.
            BitmapDescriptor descriptor = getTraceLineView(colors.get(0));
            TextureStyle textureStyle = TextureStyle.newBuilder(descriptor).build();
            // Color.RED is only the base colour of the stroke, and the stamped texture is drawn
            // over it. Segment i-1 to i gets its texture from colors.get(i - 1).
            StyleSpan styleSpan = new StyleSpan(StrokeStyle.colorBuilder(Color.RED)
                    .stamp(textureStyle)
                    .build());
            // Each add() appends points and each addSpan() styles the next segment. With three
            // points, add(p0,p1) and then add(p2) yields three vertices, one span a segment.
            polylineOptions.add(point, prePoint).addSpan(styleSpan);
            if (positions.size() > 2) {
                for (int i = 2; i < positions.size(); i++) {
                    LatLng nextPoint = getMapPosition(positions.get(i), true);
                    descriptor = getTraceLineView(colors.get(i - 1));
                    textureStyle = TextureStyle.newBuilder(descriptor).build();
                    styleSpan = new StyleSpan(StrokeStyle.colorBuilder(Color.RED)
                            .stamp(textureStyle)
                            .build());
                    polylineOptions.add(nextPoint).addSpan(styleSpan);
                    prePoint = nextPoint;
                }
            }
        }
        // This replaces the reference that clearTrace and release later remove.
        polyline = gMap.addPolyline(polylineOptions);

        // 起点
        MarkerOption startMarker = new MarkerOption();
        startMarker.setMarkerType(MarkerType.trackStart);
        // Only latitude and longitude are copied into a new Position for the marker.
        Position startPosition = traceOption.getPositions().get(0);
        startMarker.setPosition(new Position(startPosition.getLatitude(), startPosition.getLongitude()));
        startMarker.setKey("track_start");
        startMarker.setAnchorX(0.5f);
        startMarker.setAnchorY(1.0f);
        markerImpl.addMarker(startMarker);

        // 终点
        MarkerOption endMarker = new MarkerOption();
        endMarker.setMarkerType(MarkerType.trackEnd);
        // For a route with one point this is the same point as the start.
        Position endPosition = traceOption.getPositions().get(traceOption.getPositions().size() - 1);
        endMarker.setPosition(new Position(endPosition.getLatitude(), endPosition.getLongitude()));
        endMarker.setKey("track_end");
        endMarker.setAnchorX(0.5f);
        endMarker.setAnchorY(1.0f);
        markerImpl.addMarker(endMarker);

        // The moving marker is created only once. If a marker from an earlier trace is still held,
        // it moves to this trace's start.
        initMoveMarker(traceOption.getPositions().get(0));
    }

    /**
     * A new marker is placed at the position as given, because needConvert is false. An existing
     * marker is only moved.
     */
    private void initMoveMarker(Position position) {
        if (moveMarker == null) {
            MarkerOption trackPosition = new MarkerOption();
            trackPosition.setMarkerType(MarkerType.trackPositionNoDirection);
            trackPosition.setKey("track_position");
            trackPosition.setAnchorX(0.5f);
            trackPosition.setAnchorY(0.5f);
            trackPosition.setNeedConvert(false);
            trackPosition.setPosition(position);

            moveMarker = markerImpl.addMarker(trackPosition);
        } else {
            moveMarker.setPosition(getMapPosition(position, false));
        }
        System.out.println("--------------> moveMarker: " + moveMarker);
    }

    @Override
    public void startMove(int index, int costTime) {
        // Any run in progress is cancelled first, so steps from two runs never interleave. An
        // invalid index still cancels the old run.
        stopMove();
        if (positions == null || index < 0 || index >= positions.size()) {
            return;
        }
        this.startIndex = index;
        // distances[i] is the length of the trace from its first point to point i, in metres.
        double[] distances = new double[positions.size()];
        float[] result = new float[1];
        for (int i = 1; i < positions.size(); i++) {
            Position from = positions.get(i - 1);
            Position to = positions.get(i);
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
            distances[i] = distances[i - 1] + result[0];
        }
        // costTime is in seconds, and the delays are in milliseconds.
        long total = costTime * 1000L;
        // This is the remaining path from index to the last point, which is 300 m for index 0 in
        // the example above.
        double length = distances[positions.size() - 1] - distances[index];
        // The marker jumps to the start point at once, before any step fires.
        setPosition(positions.get(index));
        long at = 0;
        for (int i = index + 1; i < positions.size(); i++) {
            final int reached = i;
            final Position position = positions.get(i);
            // Each step takes its share of the time by its length.
            at += length > 0 ? Math.round(total * (distances[i] - distances[i - 1]) / length) : total / (positions.size() - 1 - index);
            // The reported distance is measured from the route's first point and truncated to
            // whole metres.
            final int distance = (int) distances[i];
            // Every step is posted now, with a delay measured from now rather than from the
            // previous step.
            handler.postDelayed(() -> {
                setPosition(position);
                Map<String, Object> map = new HashMap<>();
                map.put("param:index", reached);
                map.put("param:distance", distance);
                methodChannel.invokeMethod("event:trace_progress", JSON.toJSONString(map));
            }, Math.min(at, total));
        }
    }

    @Override
    public void setPosition(Position position) {
        if (moveMarker != null) {
            moveMarker.setPosition(getMapPosition(position, true));
        }
    }

    @Override
    public void stopMove() {
        // A null token removes every pending step and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        // Queued steps are cancelled before methodChannel is nulled, so no step calls invokeMethod
        // afterwards.
        stopMove();
        if (polyline != null) {
            polyline.remove();
        }
        if (moveMarker != null) {
            // Only the reference is dropped here. The marker itself is left to
            // markerImpl.release().
            moveMarker = null;
        }
        markerImpl.release();

        gMap = null;
        context = null;
        methodChannel = null;
    }

    // 获取轨迹线view
    private BitmapDescriptor getTraceLineView(int colorCode) {
        BitmapDescriptor descriptor = null;
        switch (colorCode) {
            // 绿色
            case -14176121:
                descriptor = BitmapDescriptorFactory.fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_g));
                break;
            // 黄色
            case -1396685:
            case -1668561:
                descriptor = BitmapDescriptorFactory.fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_y));
                break;
            // 橙色
            default:
                descriptor = BitmapDescriptorFactory.fromBitmap(ImageCacheUtil.getBitmap(context, R.mipmap.road_o));
        }

        return descriptor;
    }

    @Override
    public void clearTrace() {
        stopMove();
        // With positions null, startMove returns early until the next addTrace.
        positions = null;
        if (polyline != null) {
            polyline.remove();
        }
        if (moveMarker != null) {
            // The reference is dropped so the next addTrace has initMoveMarker create a new marker
            // after clearMarkers.
            moveMarker = null;
        }
        markerImpl.clearMarkers();
    }
}
