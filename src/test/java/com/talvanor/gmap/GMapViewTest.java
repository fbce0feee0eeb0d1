/*
 * Exercises the hat_map_view platform view end to end. setUp builds an activity and a
 * FlutterEngine with MapPlugin, creates the view on a named channel, lays it out at 1080x1920 and
 * lets the main looper run. Each test sends method calls on that channel through call(), which
 * asserts a success reply and then idles the looper so animations and posted work finish. Calls
 * the plugin makes back to Dart are captured in toDart and read through events(). The map's
 * visible effects are read as log lines through log(), and taps reach the view as real touch
 * events through tap().
 */
package com.talvanor.gmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.talvanor.map.plugin.MapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

/**
 * hat_map_view with a Google map type, driven through its channel as Dart drives it; what the map
 * shows is read from the Google map stand-in's log (tag GoogleMap).
 */
@RunWith(RobolectricTestRunner.class)
public class GMapViewTest {
    /**
     * Matches the param:channel_name passed to createView in setUp; every call in this class,
     * including release, targets it.
     */
    private static final String CHANNEL = "hat_map_view_1";
    /** People's Square, and three points north-east of it. */
    private static final double[] P0 = {31.2317, 121.4708}, P1 = {31.2330, 121.4750}, P2 = {31.2350, 121.4800}, P3 = {31.2400, 121.4860};

    /**
     * Each entry is {method, arguments} of a call the plugin made to Dart; onInvoke casts the
     * arguments to String, so every payload has to be a JSON string for events() to parse.
     */
    private final List<String[]> toDart = new ArrayList<>();
    private Activity activity;
    private FlutterEngine engine;
    private PlatformView mapView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before the view exists; locationSendsTheDeviceFix denies and re-grants it to
        // check both cases.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        engine = new FlutterEngine(activity);
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                // Only method invocations are recorded; stream events through onEvent are ignored
                // by every check here.
                toDart.add(new String[]{method, (String) arguments});
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new MapPlugin());
        mapView = engine.createView("hat_map_view", 1, "{\"param:map_type\":1,\"param:channel_name\":\"" + CHANNEL + "\"}");
        View view = mapView.getView();
        // An exact 1080x1920 layout gives taps known screen points, with the centre at (540, 960);
        // the tap tests and the fitted zoom values depend on this size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // Lets work posted during view creation run before any test sends a call.
        idle();
    }

    @Test
    public void markersAreAddedUpdatedMovedAndRemovedWithTheirInfoWindows() {
        // In the Java source the content holds a literal backslash-n; the log check below shows it
        // rendered as a real line break in the info window.
        call("method:add_marker", "param:json", marker("park1", 1, P0).fluentPut("title", "Car park").fluentPut("content", "120 spaces\\nopen 24h"));
        assertTrue(log().contains("info window on marker m0: LinearLayout"));
        assertTrue(log().contains("[Car park, 120 spaces\nopen 24h]"));
        // Markers are numbered m0, m1, m2 in the order added, so park1 is m0, alarm1 is m1 and
        // way1 is m2, and the log checks below rely on this.
        call("method:add_markers", "param:json", JSONArray.of(marker("alarm1", 2, P1), marker("way1", 11, P2).fluentPut("desc", "1")
                .fluentPut("extData", JSONObject.of("param:way_point_color", "3"))));
        assertTrue(log().contains("added marker m1 at lat/lng: (31.233,121.475) icon 32x32"));
        assertTrue(log().contains("added marker m2 at lat/lng: (31.235,121.48)"));
        // update_markers matches by key, so alarm1 keeps marker m1, which is moved to P3 rather
        // than added again, and its new title opens an info window.
        call("method:update_markers", "param:json", JSONArray.of(marker("alarm1", 2, P3).fluentPut("title", "Alarm")));
        assertTrue(log().contains("marker m1 position lat/lng: (31.24,121.486)"));
        assertTrue(log().contains("info window on marker m1: LinearLayout"));
        // move_marker also animates the camera to the marker's new position, as the second check
        // shows.
        call("method:move_marker", "param:json", marker("park1", 1, P2));
        assertTrue(log().contains("marker m0 position lat/lng: (31.235,121.48)"));
        assertTrue(log().contains("camera animating to lat/lng: (31.235,121.48)"));
        call("method:remove_marker", "param:key", "alarm1");
        // endsWith fixes the order: the marker is removed first and its info window is closed
        // after.
        assertTrue(log().endsWith("removed marker m1\ninfo window on marker m1 closed"));
        call("method:clear_markers");
        // Only m0 and m2 remain to be cleared, since m1 was removed just before.
        assertTrue(log().contains("removed marker m0") && log().contains("removed marker m2"));
    }

    @Test
    public void aTappedMarkerTogglesItsSelectionAndTellsDart() {
        // Street level centred on P0 puts park1's marker at the centre of the view, where the taps
        // below land.
        camera("street", P0);
        call("method:add_marker", "param:json", marker("park1", 1, P0));
        // The 32 px icon stands on the centre of the 1080x1920 map.
        tap(540, 944);
        // The first tap selects the marker: the event carries the marker's JSON and selected true,
        // and the icon grows from 32x32 to 44x44 in a new colour.
        JSONObject click = event("event:marker_click", 0);
        assertEquals("park1", JSON.parseObject(click.getString("param:json")).getString("key"));
        assertTrue(click.getBooleanValue("param:selected"));
        assertTrue(log().endsWith("marker m0 icon 44x44 #FF1D4ED8"));
        // A second tap on the same marker unselects it and restores the 32x32 icon.
        tap(540, 944);
        assertFalse(event("event:marker_click", 1).getBooleanValue("param:selected"));
        assertTrue(log().endsWith("marker m0 icon 32x32 #FF93C5FD"));
        // A tap away from any marker sends no marker_click, and selecting from Dart through
        // click_marker sends none either, so the total stays 2.
        tap(100, 100);
        call("method:click_marker", "param:key", "park1", "param:selected", true);
        assertTrue(log().endsWith("marker m0 icon 44x44 #FF1D4ED8"));
        assertEquals(2, events("event:marker_click").size());
    }

    @Test
    public void clustersGroupNearbyCarsAndATapOnOneCarTellsDartWhileATapOnAGroupZoomsIn() {
        // A1, A2 and A3 lie within about 50 m of P0, while B1 lies about 2 km north-east of it.
        JSONArray cars = JSONArray.of(car("A1", P0), car("A2", new double[]{31.2320, 121.4712}), car("A3", new double[]{31.2314, 121.4705}),
                car("B1", new double[]{31.2400, 121.4900}));
        // Clusters are added before the camera is set; the grouping at zoom 13 is logged after the
        // move to city level.
        call("method:add_clusters", "param:json", cars);
        camera("city", P0);
        assertTrue(log().contains("clusters at zoom 13.0: 2 groups [3, 1]"));
        // At zoom 13 B1 stands 112 px east and 57 px north of the centre, the group of three on it.
        tap(652, 883);
        // B1 stands alone, so a tap on it reaches Dart as a marker_click carrying its key.
        assertEquals("B1", JSON.parseObject(event("event:marker_click", 0).getString("param:json")).getString("key"));
        // The tap on the group of three sends no event; instead the map zooms in until all four
        // cars stand alone.
        tap(540, 950);
        assertEquals(1, events("event:marker_click").size());
        assertTrue(log().contains("4 groups [1, 1, 1, 1]"));
        call("method:clear_clusters");
        // At the end of the log, the grouping goes to zero and then the four markers are removed.
        assertTrue(Pattern.compile("0 groups \\[](\nremoved marker m\\d+){4}$").matcher(log()).find());
    }

    @Test
    public void clustersAreRemovedUpdatedInPlaceAndRefreshedWithThePlateSetting() {
        // A1 and A2 group, while B1 and C1 each stand alone, giving [2, 1, 1].
        call("method:add_clusters", "param:json", JSONArray.of(car("A1", P0), car("A2", new double[]{31.2320, 121.4712}),
                car("B1", new double[]{31.2400, 121.4900}), car("C1", new double[]{31.2100, 121.4400})));
        camera("city", P0);
        assertTrue(log().contains("clusters at zoom 13.0: 3 groups [2, 1, 1]"));
        // The unknown key Z9 does not fail the call; removing A2 leaves three singles.
        call("method:remove_clusters", "param:json", JSONArray.of("A2", "Z9"));
        assertTrue(log().contains("3 groups [1, 1, 1]"));
        // B1 is updated in place and the new key D1 is added, so the same call both moves and adds
        // markers.
        call("method:update_clusters", "param:json", JSONArray.of(car("B1", new double[]{31.2405, 121.4905}), car("D1", new double[]{31.2600, 121.5200})));
        // B1's marker moves; no second marker is added for it.
        assertTrue(log().contains("4 groups [1, 1, 1, 1]") && log().contains("position lat/lng: (31.2405,121.4905)")
                && !log().contains("at lat/lng: (31.2405,121.4905)"));
        // Clearing here means the count below sees only markers redrawn by show_plate_num.
        ShadowLog.clear();
        call("method:show_plate_num", "param:show_platenum", true);
        // All four car markers are redrawn at 40x81 once the plate is shown.
        assertEquals(4, Pattern.compile("marker m\\d+ icon 40x81").matcher(log()).results().count());
    }

    @Test
    public void linesPolygonsAndCirclesAreDrawnAndRemoved() {
        // Shape ids share one counter across kinds, so they run pl0, pl1, pg2 and c3 in creation
        // order.
        call("method:add_line", "param:json", JSONObject.of("key", "l1", "width", 6, "positions", positions(P0, P1, P3), "color", "#FF2563EB"));
        assertTrue(log().contains("added polyline pl0 3 points") && log().endsWith("width 6.0 color #FF2563EB"));
        // Three points make two segments, and each segment gets a gradient from its start point's
        // colour to its end point's colour.
        call("method:add_line", "param:json", JSONObject.of("key", "l2", "width", 8, "positions", positions(P0, P1, P3),
                "colors", JSONArray.of("#FF00FF00", "#FFFFFF00", "#FFFF0000")));
        assertTrue(log().endsWith("segment 0: gradient #FF00FF00->#FFFFFF00\n  segment 1: gradient #FFFFFF00->#FFFF0000"));
        call("method:add_polygon", "param:json", JSONObject.of("key", "g1", "positions", positions(P0, P1, P2),
                "fillColor", "#4027B087", "strokeColor", "#FF27B087", "strokeWidth", 3));
        assertTrue(log().contains("added polygon pg2 3 points") && log().endsWith("fill #4027B087 stroke #FF27B087 width 3.0"));
        call("method:add_circle", "param:json", JSONObject.of("key", "c1", "center", position(P0), "radius", 500, "strokeColor", "#FF2563EB"));
        assertTrue(log().contains("added circle c3 center lat/lng: (31.2317,121.4708) radius 500.0 m"));
        // The camera fits the circle: 1 km across in the 880 px left inside the padding.
        Matcher camera = Pattern.compile("camera animating to lat/lng: \\((\\S+),(\\S+)\\) zoom (\\S+)").matcher(log());
        assertTrue(camera.find());
        // The fit zooms about the circle's centre. Worked example: 156543 m/px at zoom 0 times cos
        // 31.23 degrees gives about 133860 m/px, and dividing by 1000/880 m/px gives about 117800,
        // whose log2 is about 16.85.
        assertEquals(P0[0], Double.parseDouble(camera.group(1)), 1e-6);
        assertEquals(P0[1], Double.parseDouble(camera.group(2)), 1e-6);
        assertEquals(16.84, Double.parseDouble(camera.group(3)), 0.01);
        // remove_shape takes a key of any kind, whether line, polygon or circle.
        for (String key : new String[]{"l1", "l2", "g1", "c1"}) {
            call("method:remove_shape", "param:key", key);
        }
        assertTrue(log().contains("removed polyline pl0\nremoved polyline pl1\nremoved polygon pg2\nremoved circle c3"));
    }

    @Test
    public void aTraceColoursEachSegmentWithItsOwnColourAndMovesItsMarker() {
        // Four points make three segments, with one colour for each segment.
        call("method:add_trace", "param:json", JSONObject.of("key", "t1", "positions", positions(P0, P1, P2, P3),
                "colors", JSONArray.of("#27B087", "#EAB033", "#F04040")));
        // road_g, road_y and road_o, one a segment in the order given (no vertex repeated).
        assertTrue(log().contains("added polyline pl0 4 points"));
        // Every segment keeps the same plain colour and gets its own 16x16 texture, in the order
        // the colours were given.
        assertTrue(log().contains("segment 0: color #FFFF0000 with texture 16x16 #FF27B087\n"
                + "  segment 1: color #FFFF0000 with texture 16x16 #FFEAB033\n"
                + "  segment 2: color #FFFF0000 with texture 16x16 #FFE68A2F"));
        // The markers at the first and last points share the 28x36 icon; m3, with a 36x36 icon at
        // the start, is the marker that set_trace_position and the move calls reposition.
        assertTrue(log().contains("added marker m1 at lat/lng: (31.2317,121.4708) icon 28x36"));
        assertTrue(log().contains("added marker m2 at lat/lng: (31.24,121.486) icon 28x36"));
        assertTrue(log().contains("added marker m3 at lat/lng: (31.2317,121.4708) icon 36x36"));
        // set_trace_position moves m3 directly, and that move is the last thing logged.
        call("method:set_trace_position", "param:json", position(P2));
        assertTrue(log().endsWith("marker m3 position lat/lng: (31.235,121.48)"));
        // clear_trace removes the line and all three of its markers.
        call("method:clear_trace");
        assertTrue(log().contains("removed polyline pl0") && log().contains("removed marker m1")
                && log().contains("removed marker m2") && log().contains("removed marker m3"));
    }

    @Test
    public void aTraceMoveTellsDartEachPointReachedUntilItIsStopped() {
        call("method:add_trace", "param:json", JSONObject.of("key", "t1", "positions", positions(P0, P1, P2, P3),
                "colors", JSONArray.of("#27B087", "#EAB033", "#F04040")));
        // From P1 (420 m from P0) the move takes 10 s, reaching P2 (950 m) after 4 s and P3 (1747 m) at the end.
        call("method:start_move_trace", "param:cost_time", 10, "param:index", 1);
        assertTrue(log().endsWith("marker m3 position lat/lng: (31.233,121.475)"));
        idleFor(4);
        // Distances are whole metres from P0 along the trace, and each point reached sends one
        // progress event with its index.
        assertEquals(List.of(JSONObject.of("param:index", 2, "param:distance", 950)), events("event:trace_progress"));
        assertTrue(log().endsWith("marker m3 position lat/lng: (31.235,121.48)"));
        idleFor(6);
        assertEquals(JSONObject.of("param:index", 3, "param:distance", 1747), event("event:trace_progress", 1));
        assertTrue(log().endsWith("marker m3 position lat/lng: (31.24,121.486)"));
        // Stopping right after a restart from P0 means the 10 s idle brings no further progress.
        call("method:start_move_trace", "param:cost_time", 10, "param:index", 0);
        call("method:stop_move_trace");
        idleFor(10);
        // Index 4 is past the last point (indexes 0 to 3), and it brings no event either, so the
        // total stays at 2.
        call("method:start_move_trace", "param:cost_time", 10, "param:index", 4);
        idleFor(10);
        assertEquals(2, events("event:trace_progress").size());
    }

    @Test
    public void theCameraTakesEachZoomLevelAndTellsDartOnlyWhenItsTargetMoves() {
        // Street level is zoom 17; the animation sends several camera_change events but only one
        // camera_change_end.
        camera("street", P0);
        assertTrue(log().contains("camera animating to lat/lng: (31.2317,121.4708) zoom 17.0"));
        assertTrue(events("event:camera_change").size() > 1);
        assertEquals(1, events("event:camera_change_end").size());
        assertEquals(P0[0], event("event:camera_change_end", 0).getDoubleValue("latitude"), 1e-9);
        String[] levels = {"town", "city", "province", "country", "min", "max", "next", "pre"};
        // next steps up from 20 to 21 and pre steps back to 20, so those two levels act on the
        // current zoom, while the others are fixed.
        float[] zooms = {15, 13, 11, 9, 2, 20, 21, 20};
        // Taken after the first move; because the target stays at P0 from here on, the count must
        // not grow.
        int moves = events("event:camera_change").size();
        for (int i = 0; i < levels.length; i++) {
            camera(levels[i], P0);
            assertTrue(levels[i], log().contains("lat/lng: (31.2317,121.4708) zoom " + zooms[i]));
        }
        // Same target: no move is reported, and an idle at the last reported target is skipped
        // once, so every other one reaches Dart.
        assertEquals(moves, events("event:camera_change").size());
        // The first end event plus every other one of the eight same-target moves gives 1 + 8 / 2
        // = 5.
        assertEquals(1 + levels.length / 2, events("event:camera_change_end").size());
        ShadowLog.clear();
        // Several points: the camera fits them, whatever the level.
        camera("street", P0, P3);
        assertFalse(log().contains("camera moved"));
        Matcher camera = Pattern.compile("camera animating to lat/lng: \\((\\S+),(\\S+)\\) zoom (\\S+)").matcher(log());
        assertTrue(camera.find());
        // The fitted centre lies midway between P0 and P3 in longitude, and 16.31 is the zoom that
        // fits their extent in the padded view.
        assertEquals((P0[1] + P3[1]) / 2, Double.parseDouble(camera.group(2)), 1e-9);
        assertEquals(16.31, Double.parseDouble(camera.group(3)), 0.01);
    }

    @Test
    public void switchLayerTurnsSatelliteAndTrafficOnAndOff() {
        // Layer 1 switches the map type between satellite and normal and layer 2 switches traffic;
        // the log keeps the order of the calls.
        call("method:switch_layer", "param:layer", 1, "param:selected", true);
        call("method:switch_layer", "param:layer", 2, "param:selected", true);
        call("method:switch_layer", "param:layer", 1, "param:selected", false);
        call("method:switch_layer", "param:layer", 2, "param:selected", false);
        assertTrue(log().endsWith("map type satellite\ntraffic on\nmap type normal\ntraffic off"));
    }

    @Test
    public void locationSendsTheDeviceFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = activity.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and a fix is simulated before either call, so only the permission differs
        // between them.
        shadowOf(manager).simulateLocation(fix);
        // Without the location permission no fix is asked for, and the call is still answered.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("method:location");
        // call() has already asserted a success reply, so the denied case still answers while
        // sending no location.
        assertTrue(events("event:location_change").isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("method:location");
        JSONObject position = event("event:location_change", 0);
        assertEquals(31.2304, position.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.4737, position.getDoubleValue("longitude"), 1e-9);
        assertTrue(log().contains("my-location layer on"));
    }

    @Test
    public void poiQueryFindsPlacesNearestFirstAndReportsAFailedSearch() {
        // A 50 m range around P0; the three places come back ordered by distance from the centre.
        call("method:poi_query", "param:json", JSONObject.of("key", "scenic", "center", position(P0), "range", 50));
        JSONObject result = JSON.parseObject(event("event:poi_result", 0).getString("param:json"));
        assertTrue(result.getBooleanValue("success"));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < result.getJSONArray("items").size(); i++) {
            titles.add(result.getJSONArray("items").getJSONObject(i).getString("title"));
        }
        assertEquals(List.of("Yu Garden", "The Bund", "Oriental Pearl Tower"), titles);
        // A range of 100 km makes a box of +-100 degrees, which the search refuses.
        call("method:poi_query", "param:json", JSONObject.of("key", "garden", "center", position(P0), "range", 100000));
        // The failed search still returns a success reply and reaches Dart as an event whose JSON
        // has success false.
        assertEquals("{\"success\":false}", event("event:poi_result", 1).getString("param:json"));
    }

    @Test
    public void showPlateNumRedrawsEveryMarkerUnselected() {
        call("method:add_marker", "param:json", marker("park1", 1, P0));
        call("method:add_marker", "param:json", car("car1", P1));
        call("method:click_marker", "param:key", "park1", "param:selected", true);
        assertTrue(log().endsWith("marker m0 icon 44x44 #FF1D4ED8"));
        // show_plate_num redraws every marker, so park1 loses its selected 44x44 look.
        call("method:show_plate_num", "param:show_platenum", false);
        assertTrue(log().contains("marker m0 icon 32x32 #FF93C5FD") && log().contains("marker m1 icon"));
    }

    @Test
    public void releaseStopsTheMapAndItsChannelAndDisposeAfterItIsHarmless() {
        // A camera move still running when the view is released tells Dart nothing more.
        engine.call(CHANNEL, "method:move_camera", args("param:json", JSONArray.of(position(P0)).toString(),
                "param:zoom_level", "city", "param:padding", 0, "param:animation_enable", true, "param:position_convert", false));
        // An unknown method gets a notImplemented reply instead of success.
        assertEquals("notImplemented", engine.call(CHANNEL, "method:no_such_method", args()).kind());
        call("method:release");
        assertTrue(log().endsWith("map view destroyed\ncleared"));
        // The camera move sent earlier sent nothing to Dart, because release came before the
        // looper was idled.
        assertTrue(toDart.isEmpty());
        // After release the channel answers notImplemented even for a known method.
        assertEquals("notImplemented", engine.call(CHANNEL, "method:add_marker", args("param:json", marker("m", 1, P0).toString())).kind());
        // Calling dispose after release must not throw.
        mapView.dispose();
    }

    /**
     * Each point becomes a position object, with padding 100 and animation on; a single point
     * centres the camera, while several points are fitted.
     */
    private void camera(String zoomLevel, double[]... points) {
        JSONArray list = new JSONArray();
        for (double[] point : points) {
            list.add(position(point));
        }
        call("method:move_camera", "param:json", list, "param:zoom_level", zoomLevel, "param:padding", 100,
                "param:animation_enable", true, "param:position_convert", false);
    }

    /** A call from Dart, answered; JSON values go as strings, as Dart sends them; then the map settles. */
    private void call(String method, Object... keyValues) {
        // The method name is the assertion message, so a failing step names the call that failed.
        assertEquals(method, "success", engine.call(CHANNEL, method, args(keyValues)).kind());
        idle();
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // keyValues must alternate String keys and values, and an odd count throws
            // ArrayIndexOutOfBoundsException.
            args.put((String) keyValues[i], value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
        }
        return args;
    }

    private void idle() {
        idleFor(1);
    }

    private void idleFor(int seconds) {
        // The paused main looper runs every task due within the time given and moves the clock on,
        // which drives animations and trace moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void tap(float x, float y) {
        View view = mapView.getView();
        // Down and up at the same point 50 ms apart make a short tap rather than a drag.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static JSONObject position(double[] point) {
        return JSONObject.of("latitude", point[0], "longitude", point[1]);
    }

    private static JSONArray positions(double[]... points) {
        JSONArray list = new JSONArray();
        for (double[] point : points) {
            list.add(position(point));
        }
        return list;
    }

    private static JSONObject marker(String key, int type, double[] point) {
        return JSONObject.of("key", key, "markerType", type, "position", position(point));
    }

    private static JSONObject car(String key, double[] point) {
        // A car is markerType 0 with car_status "1" in extData, which is the shape add_clusters
        // and show_plate_num are given here.
        return marker(key, 0, point).fluentPut("extData", JSONObject.of("param:car_status", "1"));
    }

    /** The payloads Dart got for an event, each parsed from its JSON string. */
    private List<JSONObject> events(String method) {
        List<JSONObject> payloads = new ArrayList<>();
        for (String[] call : toDart) {
            if (call[0].equals(method)) {
                payloads.add(JSON.parseObject(call[1]));
            }
        }
        return payloads;
    }

    private JSONObject event(String method, int index) {
        // Throws IndexOutOfBoundsException when fewer events of that method have arrived.
        return events(method).get(index);
    }

    /** What the map logged, one line a change. */
    private static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleMap")) {
            // Lines are joined with newlines and no trailing one, so endsWith checks match the
            // final lines exactly.
            text.append(text.length() == 0 ? "" : "\n").append(item.msg);
        }
        return text.toString();
    }

}
