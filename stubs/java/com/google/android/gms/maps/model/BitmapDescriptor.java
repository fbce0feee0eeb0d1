// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps): the image of
// a marker icon or a line texture.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** Its size and the colour at its centre, e.g. "48x48 #FF27B087". */
    @Override
    public String toString() {
        if (bitmap == null) {
            return "no image";
        }
        return bitmap.getWidth() + "x" + bitmap.getHeight() + " "
                + String.format("#%08X", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }
}
