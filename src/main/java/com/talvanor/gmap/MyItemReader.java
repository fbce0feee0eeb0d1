package com.talvanor.gmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience class for transforming a list of cluster items from JSON.
 */
public class MyItemReader {
    /**
     * Using "\A" as the delimiter makes Scanner.next() return the whole stream as one token.
     */
    private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";

    /**
     * Reads a InputStream containing cluster items data in JSON format.
     *
     * @return A list of {@link MyItem} objects.
     */
    public List<MyItem> read(InputStream inputStream) throws JSONException {
        List<MyItem> items = new ArrayList<MyItem>();
        // Throws NoSuchElementException on an empty stream.
        String json = new Scanner(inputStream).useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); i++) {
            String title = null;
            String snippet = null;
            JSONObject object = array.getJSONObject(i);
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");

            if (!object.isNull("title")) {
                title = object.getString("title");
            }
            if (!object.isNull("snippet")) {
                snippet = object.getString("snippet");
            }

            items.add(new MyItem(lat, lng, title, snippet));
        }
        return items;
    }
}
