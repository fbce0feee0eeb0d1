// Stand-in for AMap's Marker (com.amap.api.maps.model): keeps what it is given and logs each
// change with its place on the screen; the map view hit-tests taps against its icon.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Marker extends BaseOverlay {
    private static final AtomicInteger TOP = new AtomicInteger();

    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private volatile ArrayList<BitmapDescriptor> icons;
    private volatile float anchorU;
    private volatile float anchorV;
    private volatile float rotateAngle;
    private volatile boolean clickable = true;
    private volatile int zIndex;
    private volatile Object object;

    public Marker(AMap map, String name, MarkerOptions options) {
        super(map, name);
        apply(options);
        log("added " + describe());
    }

    private void apply(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icons = new ArrayList<>(options.icons);
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    private String describe() {
        String text = "at " + where(position) + " icon " + (icons.size() == 1 ? icons.get(0) : icons.size() + " frames "
                + (icons.isEmpty() ? "" : icons.get(0)));
        if (title != null || snippet != null) {
            text += " title " + title + " snippet " + snippet;
        }
        return text;
    }

    private String where(LatLng point) {
        if (point == null) {
            return "(no position)";
        }
        android.graphics.Point screen = map.getProjection().toScreenLocation(point);
        return point + " (" + screen.x + "," + screen.y + " px)";
    }

    public void setMarkerOptions(MarkerOptions options) {
        apply(options);
        log("reset " + describe());
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        log("position " + where(position));
    }

    public void setTitle(String title) {
        this.title = title;
        log("title " + title);
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        log("snippet " + snippet);
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }

    public void setIcon(BitmapDescriptor icon) {
        ArrayList<BitmapDescriptor> list = new ArrayList<>();
        list.add(icon);
        icons = list;
        log("icon " + icon);
    }

    public void setIcons(ArrayList<BitmapDescriptor> icons) {
        this.icons = new ArrayList<>(icons);
        log("icon " + icons.size() + " frames " + (icons.isEmpty() ? "" : icons.get(0)));
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    /** Degrees counter-clockwise. */
    public void setRotateAngle(float rotateAngle) {
        rotateAngle = ((rotateAngle % 360) + 360) % 360;
        if (rotateAngle != this.rotateAngle) {
            this.rotateAngle = rotateAngle;
            log("rotate " + rotateAngle);
        }
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /** Markers raised later draw, and take taps, above the others. */
    public int getZIndex() {
        return zIndex;
    }

    public void setToTop() {
        zIndex = TOP.incrementAndGet();
        log("to top");
    }

    public void showInfoWindow() {
        // Only logged: no window is drawn, whereas the SDK shows the title and snippet in a bubble
        // above the marker.
        log("info window: " + title + " / " + snippet);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void destroy() {
        remove();
    }
}
