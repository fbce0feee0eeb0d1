// Stand-in for Google Play services' FusedLocationProviderClient
// (com.google.android.gms:play-services-location; the fused provider lives in Play services). It
// reports the device's fix: the newest last known location of Android's enabled location providers,
// to each registered callback at once and then every request interval, on the looper given, until
// the callback is removed. A request without the fine or coarse location permission throws
// SecurityException, as Play services does.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final String TAG = "GoogleMap";

    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, Handler> callbacks = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This returns nothing here. Play services returns a Task.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        removeLocationUpdates(callback);
        Handler handler = new Handler(looper);
        callbacks.put(callback, handler);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each tick resends the newest cached fix, even when it is unchanged. Play
                // services delivers fresh fixes instead.
                Location fix = lastKnownLocation();
                Log.d(TAG, "fused location fix " + fix);
                if (fix != null) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                }
                if (callbacks.get(callback) == handler) {
                    handler.postDelayed(this, request.getIntervalMillis());
                }
            }
        });
    }

    public void removeLocationUpdates(LocationCallback callback) {
        Handler handler = callbacks.remove(callback);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Location lastKnownLocation() {
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null
                    || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }
}
