/*
 * Checks, under Robolectric, the marker bitmaps and views that MarkerUtil builds and the resource
 * decoding of ImageCacheUtil. Icons and views are identified by their size and by the colour of
 * their centre pixel, not by comparing whole images. setUp initialises ImageCacheUtil with a fresh
 * application context before each test. tearDown turns the static plate switch back on, because
 * one test turns it off and that state would otherwise carry into whichever test runs next.
 */
package com.talvanor.map.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerAnimation;
import com.talvanor.map.bean.MarkerCustomize;
import com.talvanor.map.bean.MarkerCustomizeImage;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.bean.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkerUtilTest {
    /**
     * The Robolectric application, replaced in setUp before every test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The last test reads through ImageCacheUtil directly, so it is initialised per test; the
        // 20 is passed through as given.
        ImageCacheUtil.init(context, 20);
    }

    @After
    public void tearDown() {
        // setShowPlateNum is global state, so this reset keeps later tests, in any run order, from
        // seeing plates hidden.
        MarkerUtil.setShowPlateNum(true);
    }

    /**
     * Only the type is set on the option, so selected is the only other input; for an unknown type
     * the list comes back empty, as type 99 shows.
     */
    private List<Bitmap> icons(int type, boolean selected) {
        MarkerOption option = new MarkerOption();
        option.setMarkerType(type);
        return MarkerUtil.getMarkerIconBitmaps(context, option, selected);
    }

    /**
     * Uses the centre pixel as an ARGB fingerprint; for a 32-wide icon that is column 16 at half
     * the height.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Reads the centre colour of the ImageView with that id in an inflated marker view; the casts
     * assume its drawable is a BitmapDrawable, and any other drawable fails the test with
     * ClassCastException.
     */
    private int centre(View view, int id) {
        return centre(((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap());
    }

    @Test
    public void iconsByTypeAndState() {
        // For each of types 1 to 6, the normal icon is 32 pixels wide, the selected one 44, and
        // their centre colours differ.
        for (int type = 1; type <= 6; type++) {
            Bitmap normal = icons(type, false).get(0);
            Bitmap selected = icons(type, true).get(0);
            assertEquals(32, normal.getWidth());
            assertEquals(44, selected.getWidth());
            assertNotEquals(centre(normal), centre(selected));
        }
        // Types 7 and 9 share the end icon; 8 starts, 13 is the moving car.
        assertEquals(centre(icons(7, false).get(0)), centre(icons(9, true).get(0)));
        assertNotEquals(centre(icons(8, false).get(0)), centre(icons(9, false).get(0)));
        assertEquals(36, icons(13, false).get(0).getWidth());
        // An unknown type yields an empty list rather than null or an exception.
        assertTrue(icons(99, false).isEmpty());

        // Cars: the status picks the colour (missing is grey); the plate shows only when both
        // the marker's and the global switch allow it.
        View red = MarkerUtil.getCarMarkerView(context, "SH-A12345", "4", 0, true);
        // For status "4" the background's centre must be exactly the opaque ARGB value 0xFFEF4444.
        assertEquals(0xFFEF4444, centre(red, R.id.iv_marker_bg));
        TextView plate = red.findViewById(R.id.tv_name);
        assertEquals(View.VISIBLE, plate.getVisibility());
        assertEquals("SH-A12345", plate.getText().toString());
        // An empty status falls back to grey, and a marker whose own flag is false hides its plate
        // as INVISIBLE, which keeps its layout space, rather than GONE.
        View grey = MarkerUtil.getCarMarkerView(context, "SH-A12345", "", 0, false);
        assertEquals(0xFF9CA3AF, centre(grey, R.id.iv_marker_bg));
        assertEquals(View.INVISIBLE, grey.findViewById(R.id.tv_name).getVisibility());
        // With the global switch off, even a marker whose flag is true hides its plate; tearDown
        // turns the switch back on.
        MarkerUtil.setShowPlateNum(false);
        assertEquals(View.INVISIBLE, MarkerUtil.getCarMarkerView(context, "SH-A12345", "1", 0, true)
                .findViewById(R.id.tv_name).getVisibility());

        // Way points: 2 (like any unknown colour) is amber.
        View wayPoint = MarkerUtil.getWayPointMarkerView(context, "WP1", "2");
        // The way-point background for colour "2" must be 0xFFF59E0B at its centre, and the title
        // goes into the same tv_name view the car plate uses.
        assertEquals(0xFFF59E0B, centre(wayPoint, R.id.iv_marker_bg));
        assertEquals("WP1", ((TextView) wayPoint.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void customMarkersGiveOneBitmapOrOnePerGifFrame() {
        // Type 12 is first given only a 40x40 background image, so exactly one bitmap is expected.
        MarkerCustomizeImage background = new MarkerCustomizeImage();
        background.setImagePath("example/markers/badge.png");
        background.setWidth(40);
        background.setHeight(40);
        MarkerCustomize customize = new MarkerCustomize();
        customize.setBackgroundImage(background);
        MarkerOption option = new MarkerOption();
        option.setMarkerType(12);
        option.setTitle("Depot");
        option.setPosition(new Position(31.2, 121.4));
        option.setExtData(Collections.emptyMap());
        option.setMarkerCustomize(customize);
        List<Bitmap> single = MarkerUtil.getMarkerIconBitmaps(context, option, false);
        assertEquals(1, single.size());
        // A height above 40 shows the composed bitmap is taller than the background image alone.
        assertTrue(single.get(0).getHeight() > 40);

        // A GIF foreground with animation type 1 turns the result into three bitmaps whose centres
        // differ between frames 0 and 1, consistent with one bitmap per GIF frame.
        MarkerCustomizeImage gif = new MarkerCustomizeImage();
        gif.setImagePath("example/markers/pulse.gif");
        gif.setWidth(24);
        gif.setHeight(24);
        MarkerAnimation animation = new MarkerAnimation();
        animation.setAnimationType(1);
        gif.setMarkerAnimation(animation);
        // Set on the same customize object that holds the background, so the option now carries
        // both images.
        customize.setForegroundImage(gif);
        List<Bitmap> frames = MarkerUtil.getMarkerIconBitmaps(context, option, false);
        assertEquals(3, frames.size());
        assertNotEquals(centre(frames.get(0)), centre(frames.get(1)));

        // An unreadable GIF gives no frames, only the background.
        gif.setImagePath("example/markers/missing.gif");
        // Changing the path on the same gif object alters the option in place, so no rebuild is
        // needed; the count falls back to the single background bitmap.
        assertEquals(1, MarkerUtil.getMarkerIconBitmaps(context, option, false).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aResourceThatDecodesToNoBitmapIsNotCached() {
        // Runs with native graphics so that real decoding happens. With inJustDecodeBounds,
        // decoding returns null and only fills outWidth. That null must not be cached under the
        // resource id, or the plain call that follows would also get null instead of a 16-pixel
        // bitmap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        assertNull(ImageCacheUtil.getBitmap(context, R.mipmap.road_g, bounds));
        assertEquals(16, bounds.outWidth);
        assertEquals(16, ImageCacheUtil.getBitmap(context, R.mipmap.road_g).getWidth());
        // A drawable resource that decodes to no bitmap gives null rather than throwing.
        assertNull(ImageCacheUtil.getBitmap(context, R.drawable.cluster_background));
    }
}
