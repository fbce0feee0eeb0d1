// Stand-in for the Places SDK's PlacesClient (com.google.android.libraries.places:places; its
// searches run on Google's servers). searchByText searches the places of stubs/data/places.json
// instead (standin.Places, shared with the AMap search stand-ins): a place is found when its name,
// type or address holds the text and, with a location bias, when it lies inside the bias box; the
// found places come nearest the box's centre first, at most maxResultCount of them. As Google's
// server does, it fails a request whose bias box is empty or wider than 180 degrees, and it fails
// when the data can't be read. The task's listeners run on the main thread.
package com.google.android.libraries.places.api.net;

import android.util.Log;

import com.alibaba.fastjson2.JSONObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.Places;

public class PlacesClient {
    private static final String TAG = "GoogleMap";

    /** Made by Places.createClient. */
    public PlacesClient() {
    }

    public Task<SearchByTextResponse> searchByText(SearchByTextRequest request) {
        TaskCompletionSource<SearchByTextResponse> source = new TaskCompletionSource<>();
        try {
            // The search finishes before this method returns; Google's client completes the task
            // later, after a network round trip.
            List<Place> places = search(request);
            Log.d(TAG, "places search '" + request.getTextQuery() + "' bias " + request.getLocationBias()
                    + " -> " + places.size() + " places");
            source.setResult(new SearchByTextResponse(places));
        } catch (Exception e) {
            Log.d(TAG, "places search '" + request.getTextQuery() + "' failed: " + e);
            source.setException(e);
        }
        return source.getTask();
    }

    private List<Place> search(SearchByTextRequest request) throws Exception {
        String text = request.getTextQuery() == null ? "" : request.getTextQuery().trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            throw new IllegalArgumentException("INVALID_ARGUMENT: the text query must not be empty");
        }
        RectangularBounds bias = request.getLocationBias();
        if (bias != null) {
            if (bias.getSouthwest().latitude > bias.getNortheast().latitude) {
                throw new IllegalArgumentException("INVALID_ARGUMENT: the bias box's latitude range is empty");
            }
            if (width(bias) > 180) {
                throw new IllegalArgumentException("INVALID_ARGUMENT: a rectangle viewport cannot be wider than 180 degrees");
            }
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : Places.matching(text)) {
            // Places outside the bias box are dropped here; Google's treats a bias as a preference
            // and can still return them.
            if (bias == null || inside(bias, place.getDoubleValue("latitude"), place.getDoubleValue("longitude"))) {
                found.add(place);
            }
        }
        if (bias != null) {
            double centerLat = (bias.getSouthwest().latitude + bias.getNortheast().latitude) / 2;
            double centerLng = bias.getSouthwest().longitude + width(bias) / 2;
            // Google's server orders results by relevance instead.
            found.sort(Comparator.comparingDouble(p -> Places.distance(centerLat, centerLng,
                    p.getDoubleValue("latitude"), p.getDoubleValue("longitude"))));
        }
        List<Place> places = new ArrayList<>();
        List<Place.Field> fields = request.getPlaceFields();
        for (JSONObject place : found.subList(0, Math.min(found.size(), request.getMaxResultCount()))) {
            places.add(new Place(fields.contains(Place.Field.NAME) ? place.getString("name") : null,
                    fields.contains(Place.Field.ADDRESS) ? place.getString("address") : null,
                    fields.contains(Place.Field.LAT_LNG) ? new LatLng(place.getDoubleValue("latitude"), place.getDoubleValue("longitude")) : null));
        }
        return places;
    }

    /** The box's width in degrees of longitude, measured eastwards from its west edge. */
    private static double width(RectangularBounds box) {
        double width = box.getNortheast().longitude - box.getSouthwest().longitude;
        return width < 0 ? width + 360 : width;
    }

    private static boolean inside(RectangularBounds box, double latitude, double longitude) {
        double east = longitude - box.getSouthwest().longitude;
        return latitude >= box.getSouthwest().latitude && latitude <= box.getNortheast().latitude
                && (east < 0 ? east + 360 : east) <= width(box);
    }
}
