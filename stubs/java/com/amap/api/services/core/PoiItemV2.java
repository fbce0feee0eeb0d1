// Stand-in for AMap's PoiItemV2 (com.amap.api.services.core): a place a POI search found, in GCJ-02.
package com.amap.api.services.core;

/**
 * Keeps only an id, title, snippet and point; AMap's PoiItemV2 carries more details than these
 * four.
 */
public class PoiItemV2 {
    private final String poiId;
    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;

    public PoiItemV2(String poiId, String title, String snippet, LatLonPoint latLonPoint) {
        this.poiId = poiId;
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
