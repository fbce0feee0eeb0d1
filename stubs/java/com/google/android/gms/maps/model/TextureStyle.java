// Stand-in for Google Maps' TextureStyle (com.google.android.gms:play-services-maps): an image stamped
// along a line's stroke.
package com.google.android.gms.maps.model;

public final class TextureStyle {
    private final BitmapDescriptor image;

    private TextureStyle(BitmapDescriptor image) {
        this.image = image;
    }

    public static Builder newBuilder(BitmapDescriptor image) {
        return new Builder(image);
    }

    @Override
    public String toString() {
        return "texture " + image;
    }

    public static final class Builder {
        private final BitmapDescriptor image;

        Builder(BitmapDescriptor image) {
            this.image = image;
        }

        public TextureStyle build() {
            return new TextureStyle(image);
        }
    }
}
