// Helper of the server stand-ins (AMap geocoding and POI search, Google Places): the places of
// stubs/data/places.json (WGS-84), read from the file path relative to the working directory (the
// project root under Maven), or the path in the system property "places".
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Places {
    public static final double EARTH_RADIUS = 6378137;

    /** Every place as its JSON object: id, name, type, latitude, longitude and address fields. */
    public static List<JSONObject> all() throws IOException {
        String path = System.getProperty("places", "stubs/data/places.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return JSON.parseArray(text, JSONObject.class);
    }

    /** The places whose name, type or address holds the keyword (any case); all for an empty one. */
    public static List<JSONObject> matching(String keyword) throws IOException {
        List<JSONObject> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (JSONObject place : all()) {
            String text = (place.getString("name") + " " + place.getString("type") + " "
                    + place.getString("address")).toLowerCase(Locale.ROOT);
            if (text.contains(key)) {
                found.add(place);
            }
        }
        return found;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Compass direction (N, NE, E, ...) from the first point to the second. */
    public static String direction(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon)));
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        return names[(int) Math.round(((bearing + 360) % 360) / 45) % 8];
    }
}
