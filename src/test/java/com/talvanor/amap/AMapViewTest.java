/*
 * Drives hat_map_view on AMap as Dart does. Calls go over the view's method channel, and calls the
 * plugin makes back to Dart are recorded as (method, JSON text) pairs. The view is laid out at
 * 1080 by 1920 so the map projection can turn a position into a screen pixel. Taps are real touch
 * events sent to that pixel. Results come from three places: the recorded events, the map camera,
 * and the AMap log lines that Robolectric's ShadowLog captures. Because the map works partly on
 * background threads, every call is followed by idling the main looper, and cluster checks poll
 * until the expected log lines appear.
 */
package com.talvanor.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.talvanor.map.bean.Position;
import com.talvanor.map.plugin.MapPlugin;
import com.talvanor.map.util.PositionConvertUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.FlutterEngine;

/** hat_map_view on AMap, driven through its channel as Dart drives it. */
@RunWith(RobolectricTestRunner.class)
public class AMapViewTest {
    private static final String CHANNEL = "hat_map_view_1";
    /**
     * This is filled from map threads and read by the test thread, so all access is synchronized
     * on the list.
     */
    private final List<String[]> events = new ArrayList<>();
    private Context context;
    private FlutterEngine engine;
    private View view;
    private AMap map;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(context);
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                synchronized (events) {
                    // Every argument the plugin sends to Dart is expected to be JSON text, so the
                    // cast holds. events() parses it later.
                    events.add(new String[]{method, (String) arguments});
                }
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new MapPlugin());
        // The view type and channel name must match what the calls below use.
        view = engine.createView("hat_map_view", 1,
                "{\"param:map_type\":0,\"param:channel_name\":\"" + CHANNEL + "\",\"param:zoom_ui_enable\":true}").getView();
        // Without an exact measure and layout, the projection has no size to map positions onto,
        // and taps would miss.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        map = ((TextureMapView) view).getMap();
        // Every test begins from the same known camera position.
        camera("town", false, pos(31.2317, 121.4708));
    }

    private static Map<String, Object> pos(double latitude, double longitude) {
        Map<String, Object> p = new HashMap<>();
        p.put("latitude", latitude);
        p.put("longitude", longitude);
        return p;
    }

    /**
     * Only the marker type and position differ between markers. Every marker carries the same
     * extData.
     */
    private static Map<String, Object> marker(String key, int type, Map<String, Object> position) {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("markerType", type);
        m.put("position", position);
        Map<String, String> extData = new HashMap<>();
        extData.put("param:car_status", "1");
        m.put("extData", extData);
        return m;
    }

    /** Calls a method of the view's channel; "json" values go as JSON text, as Dart sends them. */
    private FlutterEngine.Reply call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // The arguments are key/value pairs, so keyValues must have an even length. The value
        // under "json" is serialised before it is put in the map.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            args.put("param:" + keyValues[i], keyValues[i].equals("json") ? JSON.toJSONString(value) : value);
        }
        FlutterEngine.Reply reply = engine.call(CHANNEL, "method:" + method, args);
        // The 20 ms idle lets main-looper work caused by the call run before the caller checks
        // anything.
        idle(20);
        return reply;
    }

    private void camera(String zoom, boolean animate, Object... positions) {
        // position_convert is true, so the positions are given in WGS coordinates. This is also
        // why screen() converts them to GCJ before projecting.
        call("move_camera", "json", Arrays.asList(positions), "zoom_level", zoom, "padding", 100,
                "animation_enable", animate, "position_convert", true);
    }

    private List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (String[] event : events) {
                // The events list is in arrival order, so the last match is the most recent.
                if (event[0].equals(name)) {
                    found.add(JSON.parseObject(event[1]));
                }
            }
        }
        return found;
    }

    private JSONObject last(String name) {
        List<JSONObject> found = events(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Runs the main looper (and with its clock the map's background threads) for ms. */
    private void idle(long ms) {
        // The loop advances 10 ms at a time. For idles longer than 100 ms, each step also sleeps 5
        // ms of real time so background threads can catch up. For example, idle(1100) runs 110
        // steps and sleeps about 550 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(ms > 100 ? 5 : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Idles until done holds (a loaded machine's cluster threads lag), then 600 ms more. */
    private void idleUntil(BooleanSupplier done) {
        // The loop gives up after 2000 polls, about 20 simulated seconds. The test's own
        // assertions then report the failure.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle(10);
        }
        idle(600);
    }

    private static long markers(String change) {
        // The count is taken from the AMap log lines, for example "marker#12 added", so it only
        // sees markers that were really added to or removed from the map.
        return ShadowLog.getLogsForTag("AMap").stream().filter(item -> item.msg.matches("marker#\\d+ " + change + ".*")).count();
    }

    private Point screen(Map<String, Object> wgs) {
        // The map draws in the converted (GCJ) coordinates, so the WGS input is converted the same
        // way before being projected.
        Position gcj = PositionConvertUtils.transform((double) wgs.get("latitude"), (double) wgs.get("longitude"));
        return map.getProjection().toScreenLocation(new LatLng(gcj.getLatitude(), gcj.getLongitude()));
    }

    /** A tap just above the point, on an icon anchored at its bottom centre. */
    private void tap(Map<String, Object> wgs, int dy, boolean longPress) {
        Point p = screen(wgs);
        long down = SystemClock.uptimeMillis();
        // A dy of 10 pixels hits the icon body rather than its very bottom edge.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y - dy, 0));
        // A long press holds the touch down 100 ms past the system long-press timeout before
        // releasing it.
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 10);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y - dy, 0));
        idle(10);
    }

    private void tap(Map<String, Object> wgs) {
        tap(wgs, 10, false);
    }

    @Test
    public void markersTakeTapsAndToggleSelection() {
        Map<String, Object> a = pos(31.2330, 121.4790), b = pos(31.2290, 121.4800), c = pos(31.2250, 121.4650);
        call("add_markers", "json", Arrays.asList(marker("parking1", 1, a), marker("oil1", 3, b)));

        tap(a);
        // The click event puts the marker's JSON under param:json, so the key comes from parsing
        // it a second time.
        assertEquals("parking1", JSON.parseObject(last("event:marker_click").getString("param:json")).getString("key"));
        assertEquals(true, last("event:marker_click").getBoolean("param:selected"));
        tap(a);
        assertEquals(false, last("event:marker_click").getBoolean("param:selected"));
        // Dart selects oil1: a tap on it now deselects it, a tap on parking1 selects that.
        call("click_marker", "key", "oil1", "selected", true);
        tap(b);
        assertEquals(false, last("event:marker_click").getBoolean("param:selected"));
        tap(a);
        assertEquals(true, last("event:marker_click").getBoolean("param:selected"));

        call("remove_marker", "key", "parking1");
        // From here on the click count is tracked. The move to c adds one click, and car1 at a
        // adds a second. After clear_markers, taps at a and c add none, so the total stays at
        // clicks + 2.
        int clicks = events("event:marker_click").size();
        tap(a);
        assertEquals(clicks, events("event:marker_click").size());
        call("move_marker", "json", marker("oil1", 3, c));
        tap(c);
        assertEquals(clicks + 1, events("event:marker_click").size());
        call("update_markers", "json", Arrays.asList(marker("car1", 0, a)));
        tap(a);
        assertEquals("car1", JSON.parseObject(last("event:marker_click").getString("param:json")).getString("key"));
        call("clear_markers");
        tap(a);
        tap(c);
        assertEquals(clicks + 2, events("event:marker_click").size());
    }

    @Test
    public void clusterTapZoomsToItsItemsAndTellsDart() {
        // c1 to c3 lie a few metres apart and should form one cluster. "far" is about 2.5 km away
        // and should show as a single marker.
        Map<String, Object> c1 = pos(31.2317, 121.4708), c2 = pos(31.2320, 121.4712), c3 = pos(31.2314, 121.4705);
        Map<String, Object> far = pos(31.2416, 121.4952);
        call("add_clusters", "json", Arrays.asList(marker("c1", 0, c1), marker("c2", 0, c2), marker("c3", 0, c3),
                marker("far", 0, far)));
        // Clustering runs on background threads. At least two marker log lines, the cluster and
        // far, mean it has finished.
        idleUntil(() -> markers("added") >= 2);

        // No dy offset is used here: the test expects both the cluster icon and the single marker
        // to take a tap right on their positions.
        tap(far, 0, false);
        assertEquals("far", JSON.parseObject(last("event:marker_click").getString("param:json")).getString("key"));
        float zoom = map.getCameraPosition().zoom;
        tap(c1, 0, false);
        JSONArray keys = JSON.parseArray(last("event:cluster_click").getString("param:json"));
        assertEquals(3, keys.size());
        assertTrue(keys.containsAll(Arrays.asList("c1", "c2", "c3")));
        // The camera should zoom in by more than two levels so the three close points can be told
        // apart.
        assertTrue(map.getCameraPosition().zoom > zoom + 2);

        // Waiting 600 ms lets the zoom finish before the clusters are changed again.
        idle(600);
        call("remove_clusters", "json", Arrays.asList("c2"));
        call("clear_clusters");
        // Once every added marker has a matching removal log line, nothing from the clusters is
        // left on the map.
        idleUntil(() -> markers("removed") == markers("added"));
        int clicks = events("event:marker_click").size();
        tap(c1, 0, false);
        assertEquals(clicks, events("event:marker_click").size());
        // The one earlier cluster tap is still the only cluster event.
        assertEquals(1, events("event:cluster_click").size());
    }

    @Test
    public void shapesAreDrawnAndRemoved() {
        Map<String, Object> line = new HashMap<>();
        line.put("key", "line1");
        line.put("width", 8);
        // The colours come in two forms, with a "#" and without one. The log shows both as
        // lowercase #aarrggbb with a full alpha.
        line.put("colors", Arrays.asList("#27B087", "ff2563eb"));
        line.put("positions", Arrays.asList(pos(31.2317, 121.4708), pos(31.2400, 121.4860)));
        call("add_line", "json", line);
        line.put("key", "line2");
        line.put("colors", Arrays.asList("#27B087"));
        // line2 has a single gradient colour plus "color", and the log is expected to show that
        // colour for it.
        line.put("color", "0xFFEF4444");
        call("add_line", "json", line);
        Map<String, Object> circle = new HashMap<>();
        circle.put("key", "circle1");
        circle.put("center", pos(31.2317, 121.4708));
        circle.put("radius", 500);
        circle.put("fillColor", "#33EF4444");
        call("add_circle", "json", circle);
        // The same key again: the new circle takes the first one's place.
        circle.put("radius", 300);
        call("add_circle", "json", circle);
        Map<String, Object> polygon = new HashMap<>();
        polygon.put("key", "area1");
        polygon.put("strokeColor", "#16A34A");
        polygon.put("positions", Arrays.asList(pos(31.23, 121.465), pos(31.235, 121.465), pos(31.235, 121.475)));
        call("add_polygon", "json", polygon);
        call("remove_shape", "key", "line1");
        call("remove_shape", "key", "circle1");

        String log = mapLog();
        // Shape values are checked through the AMap log lines, because the test reads no shape
        // objects back from the map.
        assertTrue(log, log.contains("2 points") && log.contains("gradient [#ff27b087, #ff2563eb]"));
        assertTrue(log, log.contains("colour #ffef4444"));
        assertTrue(log, log.contains("radius 500 m fill #33ef4444"));
        // The polygon was given no fill, and the log shows it with fill #ff000000.
        assertTrue(log, log.matches("(?s).*polygon#\\d+ added \\[.*\\] fill #ff000000 stroke #ff16a34a.*"));
        assertTrue(log, log.matches("(?s).*polyline#(\\d+) added.*polyline#\\1 removed.*"));
        assertTrue(log, log.matches("(?s).*circle#(\\d+) added.*circle#\\1 removed.*"));
        // Circle adds and removes match in number: the second add replaces the first circle, and
        // remove_shape removes that replacement.
        assertEquals(log, log.split("circle#\\d+ added", -1).length, log.split("circle#\\d+ removed", -1).length);
        assertTrue(log, !log.matches("(?s).*polygon#\\d+ removed.*"));
    }

    private static String mapLog() {
        StringBuilder text = new StringBuilder();
        // Joining every AMap log line with newlines keeps lines that follow each other in order
        // for the contains checks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AMap")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void traceMoveReportsProgressAndStops() {
        List<Map<String, Object>> points = Arrays.asList(pos(31.2317, 121.4708), pos(31.2317, 121.4760), pos(31.2290, 121.4800));
        Map<String, Object> trace = new HashMap<>();
        trace.put("key", "trace1");
        trace.put("width", 10);
        trace.put("enableSmoothMove", true);
        trace.put("correctTrace", true);
        trace.put("colors", Arrays.asList("#27B087", "#EAB033"));
        trace.put("positions", points);
        call("add_trace", "json", trace);

        // A cost_time of 1 with an idle of 1100 ms gives the move time to reach both later points.
        // Each one sends a progress event with its index and the distance covered so far.
        call("start_move_trace", "cost_time", 1, "index", 0);
        idle(1100);
        List<JSONObject> progress = events("event:trace_progress");
        assertEquals(2, progress.size());
        assertEquals(1, (int) progress.get(0).getInteger("param:index"));
        assertEquals(2, (int) progress.get(1).getInteger("param:index"));
        // The first leg, about 493 m, runs along one latitude. The second event's distance is the
        // running total of about 493 + 484 m, with a slightly wider tolerance.
        assertEquals(493, progress.get(0).getIntValue("param:distance"), 2);
        assertEquals(493 + 484, progress.get(1).getIntValue("param:distance"), 4);

        call("start_move_trace", "cost_time", 10, "index", 0);
        call("stop_move_trace");
        // After stop, even 11 seconds of idling, longer than the 10-second cost_time, adds no
        // progress events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, events("event:trace_progress").size());

        call("clear_trace");
        trace.put("enableSmoothMove", false);
        call("add_trace", "json", trace);
        // A trace without smooth move cannot be moved, and the call replies with an error.
        assertEquals("error", call("start_move_trace", "cost_time", 1, "index", 0).kind());

        // Released while a step's progress event is still queued: it doesn't run.
        trace.put("enableSmoothMove", true);
        call("add_trace", "json", trace);
        call("start_move_trace", "cost_time", 1, "index", 0);
        // Running a single task starts the move but leaves the first step's progress event in the
        // queue.
        shadowOf(Looper.getMainLooper()).runOneTask();
        call("release");
        assertEquals(2, events("event:trace_progress").size());
    }

    @Test
    public void cameraMovesToPointsAndZoomLevels() {
        String[] levels = {"max", "street", "town", "city", "province", "country", "min"};
        // Each named level maps to a fixed zoom, checked exactly, from max 19 down to min 3.
        float[] zooms = {19, 17, 15, 13, 11, 9, 3};
        Map<String, Object> p = pos(31.2400, 121.4860);
        for (int i = 0; i < levels.length; i++) {
            camera(levels[i], false, p);
            assertEquals(levels[i], zooms[i], map.getCameraPosition().zoom, 0);
        }
        JSONObject end = last("event:camera_change_end");
        // The camera end event reports its centre in the same WGS coordinates that were sent.
        assertEquals(31.2400, end.getDoubleValue("latitude"), 3e-5);
        assertEquals(121.4860, end.getDoubleValue("longitude"), 3e-5);
        camera("city", false, p);
        // "next" and "pre" step one level from the current zoom: 13 goes to 14, then down twice to
        // 12.
        camera("next", false, p);
        assertEquals(14, map.getCameraPosition().zoom, 0);
        camera("pre", false, p);
        camera("pre", false, p);
        assertEquals(12, map.getCameraPosition().zoom, 0);

        List<Map<String, Object>> several = Arrays.asList(pos(31.2317, 121.4708), pos(31.2416, 121.4952), pos(31.2158, 121.5463));
        // An empty zoom name with several points fits the camera to their bounds with the
        // 100-pixel padding.
        camera("", true, several.toArray());
        int edge = Integer.MAX_VALUE;
        for (Map<String, Object> point : several) {
            Point s = screen(point);
            // The smallest distance from any point to any screen edge is kept.
            edge = Math.min(edge, Math.min(Math.min(s.x, 1080 - s.x), Math.min(s.y, 1920 - s.y)));
        }
        // Every point inside the padding, the outermost on it.
        assertEquals(100, edge, 1);
    }

    @Test
    public void locationSearchLayersAndLongPress() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No fix and GPS off: the request fails, and no position goes to Dart.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        call("location");
        // The location request fails quietly: no location_change event reaches Dart.
        assertEquals(null, last("event:location_change"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2400);
        fix.setLongitude(121.4860);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        call("location");
        assertEquals(31.2400, last("event:location_change").getDoubleValue("latitude"), 3e-5);
        assertEquals(121.4860, last("event:location_change").getDoubleValue("longitude"), 3e-5);

        Map<String, Object> query = new HashMap<>();
        query.put("key", "Station");
        query.put("center", pos(31.2317, 121.4708));
        query.put("range", 3000);
        query.put("distanceSort", true);
        query.put("pageSize", 5);
        query.put("pageIndex", 1);
        call("poi_query", "json", query);
        JSONObject result = JSON.parseObject(last("event:poi_result").getString("param:json"));
        assertTrue(result.getBooleanValue("success"));
        JSONArray items = result.getJSONArray("items");
        // The ids are sorted by distance, nearest first. Shrinking the range to 1000 m leaves only
        // one result.
        assertEquals(Arrays.asList("p10", "p07"), Arrays.asList(items.getJSONObject(0).getString("id"), items.getJSONObject(1).getString("id")));
        assertEquals(31.2290, items.getJSONObject(0).getDoubleValue("latitude"), 3e-5);
        query.put("range", 1000);
        call("poi_query", "json", query);
        assertEquals(1, JSON.parseObject(last("event:poi_result").getString("param:json")).getJSONArray("items").size());

        call("switch_layer", "layer", 1, "selected", true);
        call("switch_layer", "layer", 2, "selected", true);
        // Layer 1 switches the map type to satellite, and layer 2 turns traffic on. Both log lines
        // are expected, in that order.
        assertTrue(mapLog().contains("map type satellite\ntraffic layer on"));

        Map<String, Object> pressed = pos(31.2350, 121.4650);
        tap(pressed, 0, true);
        JSONObject longClick = last("event:map_long_click");
        assertEquals(31.2350, longClick.getDoubleValue("param:latitude"), 5e-5);
        assertEquals(121.4650, longClick.getDoubleValue("param:longitude"), 5e-5);
        // A long press on an empty spot must not count as a marker click.
        assertEquals(null, last("event:marker_click"));
    }

    @Test
    public void releaseDetachesTheChannel() {
        call("release");
        // After release the channel has no handler left, so any method gets notImplemented.
        assertEquals("notImplemented", call("clear_markers").kind());
    }
}
