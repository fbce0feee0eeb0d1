/*
 * Runs AMap POI keyword searches and sends the outcome to Flutter as an event:poi_result message.
 * queryPoi builds the query from a PoiQuery, optionally bounds it to a radius around a center
 * converted with PositionConvertUtils, and starts an asynchronous search. A shared listener
 * receives the result, converts each POI's point back with the reverse conversion, and packs the
 * id, title and description into a PoiResult. When the search object cannot be created, the same
 * listener is called directly, so Flutter also gets a poi_result event on that path.
 */
package com.talvanor.amap;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItemV2;
import com.amap.api.services.poisearch.PoiResultV2;
import com.amap.api.services.poisearch.PoiSearchV2;
import com.talvanor.map.bean.PoiQuery;
import com.talvanor.map.bean.PoiResult;
import com.talvanor.map.bean.PoiResultItem;
import com.talvanor.map.bean.Position;
import com.talvanor.map.interfaces.ISearch;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.PositionConvertUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SearchAMapImpl extends BaseAMapImpl implements ISearch {


    private final static String TAG = SearchAMapImpl.class.getSimpleName();


    public SearchAMapImpl(Context context, MethodChannel methodChannel, AMap aMap) {
        super(context, aMap, methodChannel);

    }

    @Override
    public void queryPoi(PoiQuery query) {
        PoiSearchV2.Query searchQuery = new PoiSearchV2.Query(query.getKey(), null);
        searchQuery.setDistanceSort(query.isDistanceSort());

        // Page index and page size are passed through unchanged from the caller.
        searchQuery.setPageNum(query.getPageIndex());
        searchQuery.setPageSize(query.getPageSize());

        PoiSearchV2 poiSearch;

        try {

            poiSearch = new PoiSearchV2(context, searchQuery);
            // Without a center the search has no distance bound. With one, the center is converted
            // into the map's coordinate system and the query range becomes the bound's radius.
            if (query.getCenter() != null) {
                Position position = PositionConvertUtils.gps84_To_Gcj02(query.getCenter().getLatitude(), query.getCenter().getLongitude());
                poiSearch.setBound(new PoiSearchV2.SearchBound(new LatLonPoint(position.getLatitude(), position.getLongitude()), query.getRange()));
            }

            MapLog.d(TAG, "poiSearchV2 query: " + searchQuery.getQueryString());
            poiSearch.setOnPoiSearchListener(onPoiSearchListener);
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            // If the search object cannot be created, the error is printed and a failed poi_result
            // event is sent.
            e.printStackTrace();
            onPoiSearchListener.onPoiSearched(null, 0);
        }

    }

    /**
     * On success every POI is converted and added to the item list. On any other code the items
     * stay unset and only success=false is sent. The payload is the PoiResult JSON under
     * param:json, and the whole map is serialized again as one string.
     */
    private final PoiSearchV2.OnPoiSearchListener onPoiSearchListener = new PoiSearchV2.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResultV2 result, int rCode) {
            Map<String, Object> eventDataMap = new HashMap<>();

            PoiResult poiResult = new PoiResult();
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                List<PoiResultItem> items = new ArrayList<>();
                for (PoiItemV2 item : result.getPois()) {
                    Position position = PositionConvertUtils.gcj_To_Gps84(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
                    PoiResultItem resultItem = new PoiResultItem();
                    resultItem.setLatitude(position.getLatitude());
                    resultItem.setLongitude(position.getLongitude());
                    resultItem.setId(item.getPoiId());
                    resultItem.setTitle(item.getTitle());
                    resultItem.setDesc(item.getSnippet());
                    items.add(resultItem);
                }
                poiResult.setItems(items);

            }
            poiResult.setSuccess(rCode == AMapException.CODE_AMAP_SUCCESS);
            eventDataMap.put("param:json", JSON.toJSONString(poiResult));

            methodChannel.invokeMethod("event:poi_result", JSON.toJSONString(eventDataMap));
        }

        // Only keyword searches are issued here, so single-item results are ignored.
        @Override
        public void onPoiItemSearched(PoiItemV2 item, int rCode) {

        }
    };

    /**
     * No search state is kept, so there is nothing to release; the base fields stay set.
     */
    @Override
    public void release() {

    }
}
