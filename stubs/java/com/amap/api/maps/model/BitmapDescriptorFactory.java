// Stand-in for AMap's BitmapDescriptorFactory (com.amap.api.maps.model): icons from a resource of
// the app, a bitmap or a view drawn at its own size.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public class BitmapDescriptorFactory {
    private static Context context;

    /** The stand-in's own: the app whose resources fromResource reads (set by the map view). */
    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resId),
                context.getResources().getResourceEntryName(resId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, null);
    }

    public static BitmapDescriptor fromView(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap, "view " + view.getClass().getSimpleName());
    }
}
