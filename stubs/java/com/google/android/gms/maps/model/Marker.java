// Stand-in for Google Maps' Marker (com.google.android.gms:play-services-maps): an icon at a point,
// anchored at (0.5, 1.0) of the icon unless set, with a title and snippet for its info window. Each
// change is logged under the tag GoogleMap.
package com.google.android.gms.maps.model;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private static final String TAG = "GoogleMap";
    /** Tap area of a marker without an icon, in px. */
    private static final int DEFAULT_ICON_SIZE = 48;

    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float rotation;
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        // A null position is kept here; Google's addMarker throws IllegalArgumentException when no
        // position is set.
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        Log.d(TAG, "marker " + id + " position " + position);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        Log.d(TAG, "marker " + id + " title " + title);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        Log.d(TAG, "marker " + id + " snippet " + snippet);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        Log.d(TAG, "marker " + id + " icon " + icon);
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        Log.d(TAG, "marker " + id + " anchor " + anchorU + "," + anchorV);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        Log.d(TAG, "marker " + id + " rotation " + rotation);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.removeOverlay(this);
    }

    /**
     * Whether a touch at (dx, dy) px from the marker's point on the screen falls on its icon, which
     * sits with its anchor on that point (rotation left out).
     */
    public boolean isHit(float dx, float dy) {
        int width = icon == null || icon.getWidth() == 0 ? DEFAULT_ICON_SIZE : icon.getWidth();
        int height = icon == null || icon.getHeight() == 0 ? DEFAULT_ICON_SIZE : icon.getHeight();
        float left = -anchorU * width;
        float top = -anchorV * height;
        return dx >= left && dx <= left + width && dy >= top && dy <= top + height;
    }

    @Override
    public String toString() {
        return "marker " + id + " at " + position + " icon " + icon + " rotation " + rotation
                + (title == null ? "" : " title " + title) + (snippet == null ? "" : " snippet " + snippet);
    }
}
