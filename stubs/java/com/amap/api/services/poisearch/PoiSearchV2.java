// Stand-in for AMap's PoiSearchV2 (com.amap.api.services.poisearch; a server): keyword search over
// stubs/data/places.json. A place matches when its name, type or address holds the keyword (an
// empty one matches all) and, with a bound, lies within the bound's radius of its centre (both in
// GCJ-02); with distance sort the nearest come first. Pages count from 1, 20 places unless set.
// The answer (code 1000, or 1900 when the data can't be read) reaches the listener on the main
// looper.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson2.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.talvanor.map.bean.Position;
import com.talvanor.map.util.PositionConvertUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.Places;

public class PoiSearchV2 {
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResultV2 result, int rCode);

        void onPoiItemSearched(PoiItemV2 item, int rCode);
    }

    public static class Query {
        private final String queryString;
        /**
         * Stored but never used when matching, unlike AMap, which also narrows the search by this
         * category.
         */
        private final String category;
        private boolean distanceSort = true;
        private int pageNum = 1;
        private int pageSize = 20;

        public Query(String queryString, String category) {
            this.queryString = queryString;
            this.category = category;
        }

        public String getQueryString() {
            return queryString;
        }

        public void setDistanceSort(boolean distanceSort) {
            this.distanceSort = distanceSort;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    public PoiSearchV2(Context context, Query query) throws AMapException {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        // The whole search, file reading included, runs on the main looper, whereas AMap searches
        // off the main thread and only posts the answer there.
        new Handler(Looper.getMainLooper()).post(() -> {
            PoiResultV2 result = null;
            int code = AMapException.CODE_AMAP_SUCCESS;
            try {
                result = search();
            } catch (IOException e) {
                Log.i("AMap", "poi search failed: " + e.getMessage());
                code = 1900;
            }
            if (listener != null) {
                listener.onPoiSearched(result, code);
            }
        });
    }

    private PoiResultV2 search() throws IOException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : Places.matching(query.queryString)) {
            Position gcj = PositionConvertUtils.transform(place.getDoubleValue("latitude"), place.getDoubleValue("longitude"));
            place.put("gcj", gcj);
            if (bound != null) {
                double distance = Places.distance(bound.center.getLatitude(), bound.center.getLongitude(),
                        gcj.getLatitude(), gcj.getLongitude());
                if (distance > bound.radius) {
                    continue;
                }
                place.put("distance", distance);
            }
            found.add(place);
        }
        if (query.distanceSort && bound != null) {
            found.sort(Comparator.comparingDouble(place -> place.getDoubleValue("distance")));
        }
        int size = query.pageSize > 0 ? query.pageSize : 20;
        int from = Math.min(found.size(), (Math.max(query.pageNum, 1) - 1) * size);
        ArrayList<PoiItemV2> page = new ArrayList<>();
        for (JSONObject place : found.subList(from, Math.min(found.size(), from + size))) {
            Position gcj = (Position) place.get("gcj");
            page.add(new PoiItemV2(place.getString("id"), place.getString("name"), place.getString("address"),
                    new LatLonPoint(gcj.getLatitude(), gcj.getLongitude())));
        }
        Log.i("AMap", "poi search \"" + query.queryString + "\"" + (bound == null ? "" : " within " + bound.radius
                + " m of " + bound.center) + ": " + found.size() + " found, page " + query.pageNum + " has " + page.size());
        return new PoiResultV2(page);
    }
}
