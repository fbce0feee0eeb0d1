// Stand-in for AMap's BitmapDescriptor (com.amap.api.maps.model): an icon's bitmap and where it
// came from, for the map's log.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;
    private final String source;

    BitmapDescriptor(Bitmap bitmap, String source) {
        this.bitmap = bitmap;
        this.source = source;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** Size, the colour at the centre when the bitmap has pixels there, and the source. */
    @Override
    public String toString() {
        String text = getWidth() + "x" + getHeight();
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            if (centre != 0) {
                text += String.format(java.util.Locale.ROOT, " #%08x", centre);
            }
        }
        return source == null ? text : text + " " + source;
    }
}
