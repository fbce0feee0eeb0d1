// Stand-in for Google Maps' GoogleMap (com.google.android.gms:play-services-maps, not on Maven
// Central; its renderer runs inside Google Play services, which this host lacks). It keeps what it
// is given (markers, lines, polygons, circles, camera, map type, traffic, my-location layer) and
// logs each change under the tag GoogleMap. The camera is a Web-Mercator one over the MapView's
// size: a move fires onCameraMove on each frame (one for moveCamera, a few for animateCamera) and
// onCameraIdle once the camera stops. A tap on a marker's icon calls the marker click listener; when
// it isn't there or returns false the marker's info window opens and the camera centres on it.
// Info windows come from the InfoWindowAdapter, else show title and snippet.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final String TAG = "GoogleMap";
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int ANIMATION_FRAMES = 5;
    private static final long FRAME_MS = 50;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> overlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    /** Counts camera moves; frames of a move that another move replaced see a newer count and stop. */
    private int moveCount;
    private int nextId;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private Marker infoWindowMarker;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        this.onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.onCameraIdleListener = listener;
    }

    /**
     * The type is only logged and kept nowhere; Google's map switches its tiles and returns the
     * type from getMapType.
     */
    public void setMapType(int type) {
        Log.d(TAG, "map type " + (type == MAP_TYPE_SATELLITE ? "satellite" : type == MAP_TYPE_NORMAL ? "normal" : type));
    }

    /**
     * Only logged, like the map type; Google's map draws traffic and reports the setting through
     * isTrafficEnabled.
     */
    public void setTrafficEnabled(boolean enabled) {
        Log.d(TAG, "traffic " + (enabled ? "on" : "off"));
    }

    /** Google's map needs a location permission for its my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        Log.d(TAG, "my-location layer " + (enabled ? "on" : "off"));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, "m" + nextId++, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, "pl" + nextId++, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, "pg" + nextId++, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, "c" + nextId++, options));
    }

    private <T> T add(T overlay) {
        overlays.add(overlay);
        Log.d(TAG, "added " + overlay);
        return overlay;
    }

    /** Called by the overlay's remove(). */
    public void removeOverlay(Object overlay) {
        if (overlays.remove(overlay)) {
            String[] words = overlay.toString().split(" ", 3);
            Log.d(TAG, "removed " + words[0] + " " + words[1]);
            if (overlay == infoWindowMarker) {
                hideInfoWindow();
            }
        }
    }

    public void clear() {
        overlays.clear();
        hideInfoWindow();
        Log.d(TAG, "cleared");
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = apply(update);
        int move = ++moveCount;
        camera = to;
        Log.d(TAG, "camera moved to " + to.target + " zoom " + to.zoom);
        handler.post(() -> frame(move, true));
    }

    public void animateCamera(CameraUpdate update) {
        CameraPosition from = camera;
        CameraPosition to = apply(update);
        int move = ++moveCount;
        Log.d(TAG, "camera animating to " + to.target + " zoom " + to.zoom);
        for (int i = 1; i <= ANIMATION_FRAMES; i++) {
            double f = (double) i / ANIMATION_FRAMES;
            CameraPosition step = i == ANIMATION_FRAMES ? to : new CameraPosition(
                    new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                            from.target.longitude + (to.target.longitude - from.target.longitude) * f),
                    (float) (from.zoom + (to.zoom - from.zoom) * f));
            boolean last = i == ANIMATION_FRAMES;
            handler.postDelayed(() -> {
                if (move == moveCount) {
                    camera = step;
                    frame(move, last);
                }
            }, FRAME_MS * i);
        }
    }

    private CameraPosition apply(CameraUpdate update) {
        CameraPosition to = update.move.apply(camera, view.getWidth(), view.getHeight(), density());
        return new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)));
    }

    /** One frame of a move: the move listener hears it; after the last one the idle listener does. */
    private void frame(int move, boolean last) {
        if (move != moveCount) {
            return;
        }
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (last) {
            handler.post(() -> {
                if (move == moveCount && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    /** Called by MapView on a tap at (x, y) px: the topmost marker whose icon is there gets it. */
    void onTap(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker marker = (Marker) overlays.get(i);
                float[] point = toScreen(marker.getPosition());
                if (marker.isHit(x - point[0], y - point[1])) {
                    Log.d(TAG, "tap " + x + "," + y + " on marker " + marker.getId());
                    if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }
                    return;
                }
            }
        }
        Log.d(TAG, "tap " + x + "," + y + " on the map");
        hideInfoWindow();
    }

    /** The screen point, in px from the map's top left corner, of a position. */
    float[] toScreen(LatLng position) {
        double world = CameraUpdateFactory.TILE_DP * density() * Math.pow(2, camera.zoom);
        double dx = CameraUpdateFactory.x(position.longitude) - CameraUpdateFactory.x(camera.target.longitude);
        dx -= Math.rint(dx);
        double dy = CameraUpdateFactory.y(position.latitude) - CameraUpdateFactory.y(camera.target.latitude);
        return new float[]{(float) (view.getWidth() / 2.0 + dx * world), (float) (view.getHeight() / 2.0 + dy * world)};
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Called by Marker.showInfoWindow(): one info window at a time, as on Google's map. */
    public void showInfoWindow(Marker marker) {
        if (!overlays.contains(marker)) {
            return;
        }
        // Nothing is drawn here: the window is measured and its visible texts logged. A null from
        // getInfoWindow falls back to getInfoContents, as on Google's map.
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        String text;
        if (window != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(window, texts);
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            text = window.getClass().getSimpleName() + " " + window.getMeasuredWidth() + "x" + window.getMeasuredHeight() + " " + texts;
        } else if (marker.getTitle() != null || marker.getSnippet() != null) {
            text = "default [" + marker.getTitle() + ", " + marker.getSnippet() + "]";
        } else {
            return;
        }
        infoWindowMarker = marker;
        Log.d(TAG, "info window on marker " + marker.getId() + ": " + text);
    }

    private void hideInfoWindow() {
        if (infoWindowMarker != null) {
            Log.d(TAG, "info window on marker " + infoWindowMarker.getId() + " closed");
            infoWindowMarker = null;
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Called by MapView.onDestroy(): pending camera frames are dropped. */
    void stop() {
        moveCount++;
        handler.removeCallbacksAndMessages(null);
    }
}
