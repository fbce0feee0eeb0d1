// Stand-in for Google Maps' MapView (com.google.android.gms:play-services-maps): the view that holds
// the stand-in GoogleMap. It draws nothing; a short tap is handed to the map, which finds the marker
// under it.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private float downX;
    private float downY;
    private long downTime;

    public MapView(Context context) {
        super(context);
    }

    /**
     * The bundle is ignored, and onStart to onStop do nothing; Google's MapView restores state
     * from it and needs each call.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(GoogleMap.TAG, "map view created");
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        map.stop();
        handler.removeCallbacksAndMessages(null);
        Log.d(GoogleMap.TAG, "map view destroyed");
    }

    /** Hands the map over on the main thread, as Google's does once the map is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()
                        && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
