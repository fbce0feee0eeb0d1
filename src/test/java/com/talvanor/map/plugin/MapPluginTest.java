/*
 * Drives the map_plugin channel as Dart calls it, through a FlutterEngine with MapPlugin added,
 * and checks each reply. call() puts the JSON under param:json, awaits the reply while idling the
 * main looper in 10 ms steps, asserts success and returns the value. The address tests parse
 * twice, because the reply's param:json is itself a JSON array string. HostGeocoder is installed
 * as a shadow, so the Android geocoder answers with whatever addresses a test sets.
 */
package com.talvanor.map.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.talvanor.example.HostGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

/** The map_plugin channel as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class MapPluginTest {
    /**
     * NEAR gets a full AMap address, while NOWHERE gets one with no fields.
     */
    private static final String NEAR = "{\"latitude\":31.2318,\"longitude\":121.4712}";
    private static final String NOWHERE = "{\"latitude\":30.0,\"longitude\":110.0}";
    private FlutterEngine engine;

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.addPlugin(new MapPlugin());
    }

    private Object call(String method, String json) {
        Map<String, Object> args = new HashMap<>();
        args.put("param:json", json);
        FlutterEngine.Reply reply = engine.call("map_plugin", method, args);
        // The main looper must be idled while waiting, or work the plugin posts to the main thread
        // would never run and no reply could arrive.
        reply.await(5000, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)));
        assertEquals("success", reply.kind());
        return reply.value();
    }

    private JSONArray addresses(String method, String json) {
        // The reply is a JSON string whose param:json field holds the array as another string,
        // hence the two parses.
        return JSON.parseArray(JSON.parseObject((String) call(method, json)).getString("param:json"));
    }

    @Test
    public void platformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
    }

    @Test
    public void initKeyIsAnswered() {
        // init_key answers success with a null value.
        assertNull(call("method:init_key", "{\"geoAndroidKey\":\"key\"}"));
    }

    @Test
    public void locationIsTheDeviceFixForAMapOnly() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2317);
        fix.setLongitude(121.4708);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // No fix and GPS off: AMap fails the request, and no position is made up.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off and no fix, map type 0 answers "{}" rather than a made-up position.
        assertEquals("{}", call("method:get_location", "{\"param:map_type\":0}"));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);

        JSONObject answer = JSON.parseObject((String) call("method:get_location", "{\"param:map_type\":0}")).getJSONObject("param:json");
        // The 3e-5 degree tolerance is about 3 m of latitude, so the answer need only lie near the
        // fix.
        assertEquals(31.2317, answer.getDoubleValue("param:latitude"), 3e-5);
        assertEquals(121.4708, answer.getDoubleValue("param:longitude"), 3e-5);
        // Map type 1 gets "{}" even though a fix is available now.
        assertEquals("{}", call("method:get_location", "{\"param:map_type\":1}"));
    }

    @Test
    public void addressesFromAMapOnePerPosition() {
        // Two positions in give two addresses out, in the same order.
        JSONArray found = addresses("method:get_address_amap", "[" + NEAR + "," + NOWHERE + "]");
        assertEquals(2, found.size());
        JSONObject near = found.getJSONObject(0);
        assertEquals("Huangpu District", near.getString("district"));
        assertEquals("People's Avenue", near.getJSONObject("streetInfo").getString("name"));
        assertEquals("120", near.getJSONObject("streetInfo").getString("number"));
        assertEquals("People's Square", near.getJSONArray("poiInfoList").getJSONObject(0).getString("title"));
        // The place's direction is given relative to the queried position.
        assertEquals("W", near.getJSONArray("poiInfoList").getJSONObject(0).getString("direction"));
        // Nothing within the radius: an address without fields, still in its place.
        assertNull(found.getJSONObject(1).getString("country"));
        assertNull(found.getJSONObject(1).getJSONObject("streetInfo"));
    }

    @Test
    public void addressesFromTheAndroidGeocoderOnePerPosition() {
        Address address = new Address(Locale.getDefault());
        address.setCountryName("China");
        address.setLocality("Shanghai");
        address.setThoroughfare("People's Avenue");
        address.setSubThoroughfare("120");
        address.setFeatureName("People's Square");
        address.setAddressLine(0, "120 People's Avenue, Shanghai");
        HostGeocoder.setAddresses(Collections.singletonList(address));
        JSONObject found = addresses("method:get_address", "[" + NEAR + "]").getJSONObject(0);
        assertEquals("Shanghai", found.getString("city"));
        assertEquals("120 People's Avenue, Shanghai", found.getString("formatAddress"));
        assertEquals("People's Avenue", found.getJSONObject("streetInfo").getString("name"));
        // The sub-thoroughfare becomes the first road name, with no distance set.
        assertEquals("120", found.getJSONArray("roadInfoList").getJSONObject(0).getString("name"));
        assertNull(found.getJSONArray("roadInfoList").getJSONObject(0).getInteger("distance"));
        assertEquals("People's Square", found.getJSONArray("poiInfoList").getJSONObject(0).getString("title"));

        // An empty answer gives an empty address for each position.
        HostGeocoder.setAddresses(Collections.emptyList());
        // An empty geocoder answer still yields one {} for each position, so the list keeps its
        // length.
        assertEquals("[{},{}]", JSON.parseObject((String) call("method:get_address", "[" + NEAR + "," + NOWHERE + "]"))
                .getString("param:json"));
    }
}
