/*
 * Tests that the cluster overlay groups map items by screen distance, using Robolectric to run a
 * real map view at a fixed size and camera. A renderer callback records each cluster's item count
 * into a shared list. Each check clears that list, makes one change, and then idles the main
 * looper until the expected number of counts has arrived. The last check removes the renderer and
 * counts the marker-added lines that the map writes to the log instead.
 */
package com.talvanor.amap.cluster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClusterOverlayTest {
    /**
     * Synchronized because the renderer may run off the test thread; rendered() clears it before
     * each change so that only that change's counts are compared.
     */
    private final List<Integer> rendered = Collections.synchronizedList(new ArrayList<>());

    private static ClusterItem item(String key, double latitude, double longitude) {
        LatLng position = new LatLng(latitude, longitude);
        return new ClusterItem() {
            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public String getKey() {
                return key;
            }
        };
    }

    /**
     * Sorts the counts so that render order does not matter; for example, renders of 3 then 1
     * compare equal to [1, 3]. The extra idles in settle also let a late count past expected land,
     * so a surplus would fail the assertion.
     */
    private List<Integer> rendered(int expected, Runnable change) throws InterruptedException {
        rendered.clear();
        settle(change, () -> rendered.size() >= expected);
        List<Integer> counts = new ArrayList<>(rendered);
        Collections.sort(counts);
        return counts;
    }

    /** Makes the change, then runs until done (a loaded machine's marker thread lags) and a little more. */
    private static void settle(Runnable change, BooleanSupplier done) throws InterruptedException {
        change.run();
        // Stops once done has held on 60 passes, or after 2000 passes (each at least 15 ms, so
        // about 30 s) if it never holds; the 5 ms sleep gives the other thread time to run.
        for (int i = 0, more = 60; more > 0 && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
            more -= done.getAsBoolean() ? 1 : 0;
        }
    }

    private static long markersAdded() {
        // Counts across the whole test, because the log is never cleared here; that is why the
        // final check expects the earlier markers plus the new ones.
        return ShadowLog.getLogsForTag("AMap").stream().filter(item -> item.msg.matches("marker#\\d+ added.*")).count();
    }

    @Test
    public void groupsVisibleItemsWithinTheDistanceBelowZoom19() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TextureMapView view = new TextureMapView(context);
        view.layout(0, 0, 1080, 1920);
        AMap map = view.getMap();
        map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(31.2300, 121.4750)));
        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        ClusterOverlay overlay = new ClusterOverlay(map, 80, context);
        overlay.setClusterRenderer((count, item) -> {
            rendered.add(count);
            return null;
        });

        // 80 px at zoom 14 is about 780 m: three items 50 m apart group, one 1.5 km off stays
        // alone, one outside the view is left out.
        List<ClusterItem> items = Arrays.asList(item("a", 31.2300, 121.4750), item("b", 31.2303, 121.4753),
                item("c", 31.2297, 121.4748), item("d", 31.2430, 121.4750), item("e", 31.5, 121.9));
        // The group of a, b and c plus d alone make [1, 3]; e is outside the view, so no third
        // count arrives.
        assertEquals(Arrays.asList(1, 3), rendered(2, () -> overlay.addClusterItems(items, true)));

        // At zoom 19 nothing groups.
        map.moveCamera(CameraUpdateFactory.zoomTo(19));
        // d lies about 1.45 km north of the centre (0.013 degrees of latitude) and falls outside
        // the narrow zoom-19 view, leaving a, b and c as three single counts.
        assertEquals(Arrays.asList(1, 1, 1), rendered(3, () -> overlay.onCameraChangeFinish(map.getCameraPosition())));

        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        // With c removed, a and b still group and d stays alone, giving [1, 2].
        assertEquals(Arrays.asList(1, 2), rendered(2, () -> {
            overlay.removeClusters(Collections.singletonList("c"));
            overlay.onCameraChangeFinish(map.getCameraPosition());
        }));

        // Seven markers so far (2, 3, 2); without a renderer the two clusters get the overlay's own
        // style.
        overlay.setClusterRenderer(null);
        // Waits on the log rather than the list, since no renderer records counts now; 7 earlier
        // markers plus the two new clusters make 9.
        settle(() -> overlay.onCameraChangeFinish(map.getCameraPosition()), () -> markersAdded() >= 9);
        assertEquals(9, markersAdded());
        overlay.onDestroy();
    }
}
