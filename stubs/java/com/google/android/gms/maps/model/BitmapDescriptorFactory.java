// Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no prior map initialization; Google's factory throws then.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image == null ? null : image.copy(image.getConfig() == null
                ? Bitmap.Config.ARGB_8888 : image.getConfig(), false));
    }
}
