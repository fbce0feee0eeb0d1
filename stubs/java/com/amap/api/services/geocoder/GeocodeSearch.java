// Stand-in for AMap's GeocodeSearch (com.amap.api.services.geocoder; a server): reverse geocoding
// over stubs/data/places.json. The nearest place within the query's radius gives the address and
// street number; with extensions "all", every place within it is a POI and each of their streets
// a road, nearest first, with direction and distance from the point.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson2.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.talvanor.map.bean.Position;
import com.talvanor.map.util.PositionConvertUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Places;

public class GeocodeSearch {

    /**
     * Does nothing, so it never throws, whereas AMap's constructor throws AMapException until the
     * privacy answers have been given and agreed.
     */
    public GeocodeSearch(Context context) throws AMapException {
    }

    /**
     * Answers from the bundled places file instead of AMap's server, so only places listed there
     * can be found; with none within the radius every address field stays null and both lists stay
     * empty.
     */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        double lat = query.point.getLatitude();
        double lon = query.point.getLongitude();
        if (!"gps".equals(query.latLonType)) {
            Position wgs = PositionConvertUtils.gcj_To_Gps84(lat, lon);
            lat = wgs.getLatitude();
            lon = wgs.getLongitude();
        }
        List<JSONObject> near = new ArrayList<>();
        try {
            for (JSONObject place : Places.all()) {
                double distance = Places.distance(lat, lon, place.getDoubleValue("latitude"), place.getDoubleValue("longitude"));
                if (distance <= query.radius) {
                    place.put("distance", distance);
                    near.add(place);
                }
            }
        } catch (IOException e) {
            throw new AMapException("places: " + e.getMessage());
        }
        near.sort(Comparator.comparingDouble(place -> place.getDoubleValue("distance")));
        RegeocodeAddress address = new RegeocodeAddress();
        Log.i("AMap", "regeocode " + lat + "," + lon + ": " + near.size() + " places within " + query.radius + " m");
        if (near.isEmpty()) {
            return address;
        }
        JSONObject nearest = near.get(0);
        address.country = nearest.getString("country");
        address.province = nearest.getString("province");
        address.city = nearest.getString("city");
        address.district = nearest.getString("district");
        address.township = nearest.getString("township");
        address.formatAddress = nearest.getString("address");
        address.streetNumber = new StreetNumber(nearest.getString("street"), nearest.getString("number"),
                direction(lat, lon, nearest), nearest.getFloatValue("distance"));
        if ("all".equals(query.extensions)) {
            Set<String> streets = new HashSet<>();
            for (JSONObject place : near) {
                String direction = direction(lat, lon, place);
                address.pois.add(new PoiItem(place.getString("name"), direction, (int) place.getDoubleValue("distance")));
                if (streets.add(place.getString("street"))) {
                    address.roads.add(new RegeocodeRoad(place.getString("street"), direction, place.getFloatValue("distance")));
                }
            }
        }
        return address;
    }

    private static String direction(double lat, double lon, JSONObject place) {
        return Places.direction(lat, lon, place.getDoubleValue("latitude"), place.getDoubleValue("longitude"));
    }
}
