/*
 * Fixed-position point for the Google Maps clustering library, with an optional title and snippet
 * that can be changed later. The z-index stays null until setZIndex is called.
 */
package com.talvanor.gmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A custom item that represents a cluster item for a POI.
 */
public class MyItem implements ClusterItem {
    /**
     * Final, so an item's place in a cluster cannot change after construction.
     */
    private final LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private Float zIndex;

    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
        mTitle = null;
        mSnippet = null;
    }

    public MyItem(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    @Override
    public Float getZIndex() {
        return zIndex;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setZIndex(Float zIndex) {
        this.zIndex = zIndex;
    }
}
