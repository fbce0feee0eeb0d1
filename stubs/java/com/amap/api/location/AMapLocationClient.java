// Stand-in for AMap's AMapLocationClient (com.amap.api.location; its locator is a device and a
// server): each start reports the device's fix, Android's last known location (or the next one
// when there is none yet), in GCJ-02 as AMap does, on the main looper. With no fix and GPS off
// (the system's location switch), it reports a failed location, error code 12, as AMap does.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvanor.map.bean.Position;
import com.talvanor.map.util.PositionConvertUtils;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    private final LocationListener next = this::report;

    /**
     * Never throws here; AMap's constructor throws unless its privacy consent was set beforehand.
     */
    public AMapLocationClient(Context context) throws Exception {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Reports once per call; AMap keeps reporting until stopLocation unless onceLocation is set.
     */
    public void startLocation() {
        Location fix = null;
        for (String provider : locationManager.getAllProviders()) {
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (fix == null || known.getTime() > fix.getTime())) {
                fix = known;
            }
        }
        if (fix != null) {
            Location found = fix;
            handler.post(() -> report(found));
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("AMap", "location: no fix and GPS off");
            handler.post(() -> {
                if (listener != null) {
                    listener.onLocationChanged(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION));
                }
            });
        } else {
            Log.i("AMap", "location: no fix yet, waiting for GPS");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, next, Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(next);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report(Location fix) {
        locationManager.removeUpdates(next);
        Position gcj = PositionConvertUtils.transform(fix.getLatitude(), fix.getLongitude());
        AMapLocation location = new AMapLocation(fix, gcj.getLatitude(), gcj.getLongitude());
        Log.i("AMap", "location " + fix.getLatitude() + "," + fix.getLongitude() + " -> GCJ-02 "
                + gcj.getLatitude() + "," + gcj.getLongitude());
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
