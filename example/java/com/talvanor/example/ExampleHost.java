package com.talvanor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.example.encry.EncryPlugin;
import com.example.hat_video_stabilizer.HatVideoStabilizerPlugin;
import com.gartelio.adas.native_plugin.NativePlugin;
import com.talvanor.transform_plugin.TransformPlugin;
import com.talvanor.map.plugin.MapPlugin;
import com.talvanor.player.plugin.PlayerPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import camera.device.CameraDevice;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

/**
 * The start: plays the Dart side and the device for the plugins, one step a line of the calls file
 * named by -Dcalls (see README.md). Run with `mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.jsonl`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class ExampleHost {
    /**
     * Views from "view" steps by their id, so "tap" steps can find them.
     */
    private final Map<Integer, View> views = new HashMap<>();
    /** Calls without a reply yet, shown when their reply comes later (e.g. on an activity result). */
    private final Map<FlutterEngine.Reply, String> pending = new LinkedHashMap<>();
    /**
     * Kept for "dispose" steps, which remove the view from here before disposing of it.
     */
    private final Map<Integer, PlatformView> platformViews = new HashMap<>();
    /**
     * Every started device is closed once the calls file is done.
     */
    private final List<CameraDevice> devices = new ArrayList<>();
    private Activity activity;
    /** The screen an "activity" step opened. */
    private Activity screen;
    private FlutterEngine engine;

    @Test
    public void run() throws Exception {
        // Android Log output goes to stdout, interleaved with the step lines.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Location is granted up front, so the plugins' location requests are not refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        engine = new FlutterEngine(activity);
        // Prints the calls the plugins make to Dart ("<-") and the events they send.
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                System.out.println("<- " + channel + " " + method + " " + json(arguments));
            }

            @Override
            public void onEvent(String channel, Object event) {
                System.out.println("event " + channel + " " + json(event));
            }
        });
        engine.addPlugin(new EncryPlugin());
        engine.addPlugin(new NativePlugin());
        engine.addPlugin(new TransformPlugin());
        engine.addPlugin(new HatVideoStabilizerPlugin());
        engine.addPlugin(new MapPlugin());
        engine.addPlugin(new PlayerPlugin());
        engine.attachToActivity(activity);

        // Defaults to example/calls.jsonl when -Dcalls is not given.
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls", "example/calls.jsonl")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped. Any other line must be one JSON object, or the run
                // stops with a JSONException.
                if (!line.trim().isEmpty()) {
                    step(new JSONObject(line));
                }
            }
        }
        // Gives work posted by the last steps 200 ms of wall time before the devices close.
        idle(200);
        for (CameraDevice device : devices) {
            device.close();
        }
    }

    /**
     * One step per line. The first key found in this order picks the kind. A "call" step's "wait"
     * is its reply timeout, never a wait step, because "call" is checked first. After any step,
     * replies that have since arrived are printed.
     */
    private void step(JSONObject step) throws Exception {
        if (step.has("call")) {
            String channel = step.getString("call");
            String method = step.getString("method");
            Object args = FlutterEngine.toStandard(step.opt("args"));
            FlutterEngine.Reply reply = engine.call(channel, method, args);
            // Waits up to "wait" ms (default 3000) for the reply, running the main looper
            // meanwhile.
            reply.await(step.optLong("wait", 3000), this::idleStep);
            System.out.println(channel + " " + method + " -> " + shown(reply));
            // A null kind means no reply yet. The call is printed with "(later)" at the end of
            // whichever step first sees it answered.
            if (reply.kind() == null) {
                pending.put(reply, channel + " " + method);
            }
        } else if (step.has("view")) {
            int id = step.getInt("id");
            Object args = step.opt("args");
            // Creation arguments reach the view as JSON text, or as null when the step has none.
            PlatformView platformView = engine.createView(step.getString("view"), id, args == null ? null : args.toString());
            View view = platformView.getView();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Measured and laid out at 1080x1920, so the width and height passed with the surface
            // are not 0.
            content.addView(view, new ViewGroup.LayoutParams(1080, 1920));
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
            // Only a TextureView with a listener gets a surface here, since that listener is what
            // reacts to it.
            if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
                giveSurface((TextureView) view, id);
            }
            views.put(id, view);
            platformViews.put(id, platformView);
            System.out.println("view " + step.getString("view") + " " + id + " -> " + platformView.getClass().getName());
        } else if (step.has("listen")) {
            String channel = step.getString("listen");
            // A false from listen means no stream handler is registered on that channel.
            System.out.println("listen " + channel + (engine.listen(channel) ? "" : " -> no stream handler"));
        } else if (step.has("activity")) {
            // The screen starts itself, as the app would start it, and the system opens it.
            Class.forName(step.getString("activity")).getMethod("start", Context.class).invoke(null, activity.getApplication());
            // This is the intent the start method sent. If it started nothing, this is null and
            // the step throws.
            Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Breadth-first walk of the screen's views: children are appended while iterating, so
            // each view is visited once. Every TextureView gets a distinct texture name, 100 plus
            // its walk position.
            List<View> all = new ArrayList<>(Collections.singletonList(screen.getWindow().getDecorView()));
            for (int i = 0; i < all.size(); i++) {
                View view = all.get(i);
                for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) all.add(((ViewGroup) view).getChildAt(c));
                if (view instanceof TextureView) giveSurface((TextureView) view, 100 + i);
            }
            System.out.println("activity " + intent + " -> " + screen.getClass().getName());
        } else if (step.has("click")) {
            // The view is looked up by resource name in the screen's package. This needs an
            // earlier "activity" step.
            View view = screen.findViewById(screen.getResources().getIdentifier(step.getString("click"), "id", screen.getPackageName()));
            // Prints whether a click listener handled it.
            System.out.println("click " + step.getString("click") + " -> " + view.performClick());
            idleStep();
        } else if (step.has("intent")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("intent")));
            // The activity's intent is replaced first, so a later getIntent sees this link as
            // well.
            activity.setIntent(intent);
            engine.getActivityBinding().onNewIntent(intent);
        } else if (step.has("activityResult")) {
            // The array is [requestCode, resultCode]. No data intent is passed.
            engine.getActivityBinding().onActivityResult(step.getJSONArray("activityResult").getInt(0),
                    step.getJSONArray("activityResult").getInt(1), null);
        } else if (step.has("location")) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(step.getJSONArray("location").getDouble(0));
            location.setLongitude(step.getJSONArray("location").getDouble(1));
            // Time, elapsed realtime and a 5 m accuracy are filled in as on a real fix.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            location.setAccuracy(5);
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // The provider is enabled before the fix is simulated.
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).simulateLocation(location);
        } else if (step.has("address")) {
            // Replaces the answer of every Geocoder, including those the plugins already hold.
            HostGeocoder.setAddresses(Collections.singletonList(address(step.getJSONObject("address"))));
        } else if (step.has("tap")) {
            tap(step.getJSONObject("tap"));
        } else if (step.has("device")) {
            CameraDevice device = CameraDevice.start(step.getJSONObject("device"));
            devices.add(device);
            for (Map.Entry<String, String> url : device.urls().entrySet()) {
                System.out.println("device " + url.getKey() + " " + url.getValue());
            }
        } else if (step.has("dispose")) {
            platformViews.remove(step.getInt("dispose")).dispose();
            System.out.println("disposed view " + step.getInt("dispose"));
        } else if (step.has("wait")) {
            idle(step.getLong("wait"));
        } else if (step.has("network")) {
            // The system brings up its network of that transport (WIFI, CELLULAR), with internet
            // and not managed by a VCN, as a phone's networks are: the requests it satisfies hear
            // onAvailable.
            int transport = NetworkCapabilities.class.getField("TRANSPORT_" + step.getString("network")).getInt(null);
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only networks already present with that transport gain the capabilities. None are
            // created.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(transport)) {
                    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
                    shadowOf(manager).setNetworkCapabilities(network, capabilities);
                }
            }
            idleStep();
        }
        // Iteration follows call order, since pending is a LinkedHashMap. Answered calls are
        // printed and dropped.
        for (Iterator<Map.Entry<FlutterEngine.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<FlutterEngine.Reply, String> late = it.next();
            if (late.getKey().kind() != null) {
                System.out.println(late.getValue() + " -> " + shown(late.getKey()) + " (later)");
                it.remove();
            }
        }
    }

    private static String shown(FlutterEngine.Reply reply) {
        String kind = reply.kind();
        return kind == null ? "no reply"
                : kind.equals("success") ? "success " + json(reply.value())
                : kind.equals("error") ? "error " + reply.errorCode() + " " + reply.errorMessage()
                : kind;
    }

    /** An android.location.Address from its fields by their setters' names; addressLine is line 0. */
    private static Address address(JSONObject fields) throws Exception {
        Address address = new Address(Locale.getDefault());
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("addressLine")) {
                address.setAddressLine(0, fields.getString(key));
                continue;
            }
            // Key to setter name, e.g. "locality" becomes setLocality. A key with no one-argument
            // setter is ignored.
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : Address.class.getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    Class<?> type = method.getParameterTypes()[0];
                    // Double parameters get the value as a double. All others get it as a string.
                    method.invoke(address, type == double.class ? fields.getDouble(key) : fields.getString(key));
                }
            }
        }
        return address;
    }

    private void tap(JSONObject tap) {
        // A missing "view" means id 0. A missing x or y becomes NaN.
        View view = views.get(tap.optInt("view"));
        float x = (float) tap.optDouble("x");
        float y = (float) tap.optDouble("y");
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (tap.optBoolean("long")) {
            // Runs the looper 100 ms past the long-press timeout, so the long press fires before
            // the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        } else {
            idleStep();
        }
        // The up event shares the down time, so both belong to one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idleStep();
    }

    /** Gives a laid-out TextureView its SurfaceTexture, as the system does once it's on screen. */
    private static void giveSurface(TextureView view, int name) {
        SurfaceTexture texture = new SurfaceTexture(name);
        view.setSurfaceTexture(texture);
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    /** Runs the main looper's tasks for 10 ms of its clock. */
    private void idleStep() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Idles the main looper for ms of wall time, its clock keeping pace. */
    private void idle(long ms) throws InterruptedException {
        // Each pass moves the looper clock 10 ms and sleeps 10 ms, so other threads make progress
        // as the clock advances.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idleStep();
            Thread.sleep(10);
        }
    }

    private static String json(Object value) {
        // org.json values are already JSON text. Others go through fastjson2, keeping null map
        // values.
        if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
            return value.toString();
        }
        return JSON.toJSONString(value, JSONWriter.Feature.WriteMapNullValue);
    }
}
