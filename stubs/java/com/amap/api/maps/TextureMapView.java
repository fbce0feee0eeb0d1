// Stand-in for AMap's TextureMapView (com.amap.api.maps; the SDK's map view renders natively): a
// plain view holding the map. Its size is the map's; a tap or a long press (held for the
// platform's long-press timeout) goes to the map.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;

public class TextureMapView extends FrameLayout {
    private final AMap map = new AMap();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean longPressed;
    private float downX;
    private float downY;
    private final Runnable longPress = () -> {
        longPressed = true;
        map.longPress(Math.round(downX), Math.round(downY));
    };

    public TextureMapView(Context context) {
        super(context);
        BitmapDescriptorFactory.setContext(context);
    }

    /**
     * Empty here, since the map exists from construction, whereas the SDK's view needs this call
     * before it creates its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public AMap getMap() {
        return map;
    }

    public void onDestroy() {
        handler.removeCallbacks(longPress);
        map.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                longPressed = false;
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (!longPressed) {
                    map.tap(Math.round(event.getX()), Math.round(event.getY()));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                break;
        }
        return true;
    }
}
