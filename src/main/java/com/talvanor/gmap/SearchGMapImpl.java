/*
 * Runs text searches with the Google Places client and reports the results to Flutter. queryPoi
 * builds a request of at most ten places, biased toward a box around the query's center when one
 * is given. It answers asynchronously as event:poi_result with a serialized PoiResult, with
 * success false on failure.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.SearchByTextRequest;
import com.talvanor.map.bean.PoiQuery;
import com.talvanor.map.bean.PoiResult;
import com.talvanor.map.bean.PoiResultItem;
import com.talvanor.map.interfaces.ISearch;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MapUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SearchGMapImpl extends BaseGMapImpl implements ISearch {
    private static final String TAG = "SearchGMapImpl";
    private PlacesClient placesClient;
    private Handler handler = new Handler(Looper.getMainLooper());

    public SearchGMapImpl(Context context, MethodChannel methodChannel, GoogleMap map) {
        super(context, map, methodChannel);

        // Places is initialized once per process with the key from MapUtil; later instances only
        // create a client.
        String apiKey = MapUtil.getApiKey(context);
        if (!Places.isInitialized()) {
            Places.initialize(context.getApplicationContext(), apiKey);
        }
        // Create a new Places client instance.
        placesClient = Places.createClient(context);
    }

    @Override
    public void queryPoi(PoiQuery query) {
        // Define the fields you want to retrieve.
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

        // An empty key falls back to a generic search phrase so the request still has text.
        String keyWord = TextUtils.isEmpty(query.getKey()) ? "nearby places" : query.getKey();
        // Create search request.
        SearchByTextRequest.Builder searchByTextRequestBuilder = SearchByTextRequest.builder(keyWord, placeFields);
        // Set the maximum number of Place results to return.
        searchByTextRequestBuilder.setMaxResultCount(10);
        // Set the search area.
        if (query.getCenter() != null) {
            // The range divided by 1000 is used directly as a degree offset on both axes: range
            // 2000 gives a box two degrees either side of the center; zero or negative gives 0.05.
            double range = query.getRange() / 1000d;
            if (range <= 0) {
                range = 0.05;
            }
            double latitude = query.getCenter().getLatitude();
            double longitude = query.getCenter().getLongitude();

            // A location bias prefers results inside the box but does not exclude those outside
            // it.
            searchByTextRequestBuilder.setLocationBias(RectangularBounds.newInstance(//centerLatLng()和setLocationRestriction()两种方式
                    new LatLng(latitude - range, longitude - range),
                    new LatLng(latitude + range, longitude + range)));
        }
        // Build the request.
        SearchByTextRequest searchByTextRequest = searchByTextRequestBuilder.build();
        // Call search by text.
        // 执行操作
        placesClient.searchByText(searchByTextRequest)
                .addOnSuccessListener((response) -> {
                    // The listener may run after release has cleared the channel; then the result
                    // is dropped.
                    if (methodChannel == null) return;

                    Map<String, Object> reply = new HashMap<>();
                    PoiResult result = new PoiResult();
                    List<PoiResultItem> items = new ArrayList<>();
                    for (Place place : response.getPlaces()) {
                        MapLog.d("POI", place.getAddress() + " " + place.getLatLng());
                        PoiResultItem poi = new PoiResultItem();
                        poi.setLatitude(place.getLatLng().latitude);
                        poi.setLongitude(place.getLatLng().longitude);
                        // Places results carry no id here, so every item gets an empty id.
                        poi.setId("");
                        poi.setTitle(place.getName());
                        poi.setDesc(place.getAddress());
                        items.add(poi);
                    }
                    result.setItems(items);
                    result.setSuccess(true);
                    reply.put("param:json", JSON.toJSONString(result));
                    methodChannel.invokeMethod("event:poi_result", JSON.toJSONString(reply));
                })
                .addOnFailureListener((exception) -> {
                    // Failures still send a reply, so Flutter gets an answer for every query.
                    exception.printStackTrace();
                    if (methodChannel == null) return;
                    Map<String, Object> reply = new HashMap<>();
                    PoiResult result = new PoiResult();
                    result.setSuccess(false);
                    reply.put("param:json", JSON.toJSONString(result));
                    methodChannel.invokeMethod("event:poi_result", JSON.toJSONString(reply));
                });
    }

    /**
     * Drops any pending callbacks posted to the main-thread handler.
     */
    @Override
    public void release() {
        gMap = null;
        context = null;
        methodChannel = null;
        handler.removeCallbacksAndMessages(null);
    }
}
