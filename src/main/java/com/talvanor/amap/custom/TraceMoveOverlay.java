package com.talvanor.amap.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.talvanor.map.bean.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a trace's marker from point to point along the trace. Each step takes its share of the
 * duration by its length, turns the marker to the step's heading and tells the listener the index
 * reached and the distance from the trace's first point. Steps run on the main looper.
 */
public class TraceMoveOverlay {

    /**
     * 移动回调: index reached, time since the start and the whole move's time (ms), and the distance
     * (metres) from the first point.
     */
    public interface MoveListener {
        void move(int index, long time, long timeTotal, double distance);
    }

    private final AMap aMap;
    private final Marker marker;
    /**
     * All steps are posted to the main looper, where marker changes are made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    /**
     * distances.get(i) is the length of the trace from point 0 to point i.
     */
    private final List<Double> distances = new ArrayList<>();
    private MoveListener moveListener;

    public TraceMoveOverlay(AMap aMap, Marker marker) {
        this.aMap = aMap;
        this.marker = marker;
    }

    /**
     * Takes the trace's WGS-84 positions and keeps them in the map's coordinates, as the trace's
     * line is drawn; the marker goes to the first point.
     */
    public void setPoints(List<Position> positions, Context context) {
        points.clear();
        distances.clear();
        CoordinateConverter converter = new CoordinateConverter(context);
        converter.from(CoordinateConverter.CoordType.GPS);
        for (Position position : positions) {
            DPoint point = new DPoint();
            point.setLatitude(position.getLatitude());
            point.setLongitude(position.getLongitude());
            converter.coord(point);
            try {
                DPoint converted = converter.convert();
                points.add(new LatLng(converted.getLatitude(), converted.getLongitude()));
            } catch (Exception e) {
                points.add(new LatLng(position.getLatitude(), position.getLongitude()));
            }
            // Running length, e.g. legs of 100 m and 150 m give distances [0, 100, 250].
            int last = points.size() - 1;
            distances.add(last == 0 ? 0 : distances.get(last - 1)
                    + AMapUtils.calculateLineDistance(points.get(last - 1), points.get(last)));
        }
        // With no positions, the marker stays where it was.
        if (!points.isEmpty()) {
            marker.setPosition(points.get(0));
        }
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    /**
     * Moves from point startIndex to the last point in duration seconds, a move already running
     * stopping first. A start index outside the points moves nothing.
     */
    public void startMove(int startIndex, int duration) {
        // Clears every callback on this overlay's handler, i.e. all steps of the previous move.
        stopMove();
        if (startIndex < 0 || startIndex >= points.size()) {
            return;
        }
        final long total = duration * 1000L;
        // The length still to travel. It is 0 when all remaining points coincide.
        final double length = distances.get(points.size() - 1) - distances.get(startIndex);
        marker.setPosition(points.get(startIndex));
        long at = 0;
        for (int i = startIndex + 1; i < points.size(); i++) {
            final int index = i;
            double step = distances.get(i) - distances.get(i - 1);
            // Each leg's time is proportional to its length. E.g. 10 s over legs of 100 m and 150
            // m puts steps at 4000 and 10000 ms. With zero length, legs share the time equally.
            at += length > 0 ? Math.round(total * step / length) : total / (points.size() - 1 - startIndex);
            // Capped so rounding never schedules a step past the total.
            final long time = Math.min(at, total);
            // All steps are posted at once, each delayed from now, not from the previous step.
            handler.postDelayed(() -> {
                // The marker turns to the leg's heading before it moves to the leg's end.
                setRotate((float) bearing(points.get(index - 1), points.get(index)));
                marker.setPosition(points.get(index));
                if (moveListener != null) {
                    moveListener.move(index, time, total, distances.get(index));
                }
            }, time);
        }
    }

    public void stopMove() {
        handler.removeCallbacksAndMessages(null);
    }

    public void setPosition(LatLng latLng) {
        marker.setPosition(latLng);
    }

    /**
     * Heading in degrees clockwise from north; the map turns markers the other way, as
     * MarkerAMapImpl does.
     */
    public void setRotate(float rotate) {
        // E.g. an eastward heading of 90 becomes an angle of 270.
        marker.setRotateAngle(360 - rotate);
    }

    public void destroy() {
        stopMove();
        moveListener = null;
        points.clear();
        distances.clear();
        // The marker is removed from the map. A later startMove finds no points and does nothing.
        marker.destroy();
    }

    /**
     * Initial great-circle bearing from one point to the next.
     */
    private static double bearing(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // atan2 gives -180..180. This maps the result to 0..360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
