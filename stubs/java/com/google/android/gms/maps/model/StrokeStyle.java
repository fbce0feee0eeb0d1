// Stand-in for Google Maps' StrokeStyle (com.google.android.gms:play-services-maps): a line segment's
// look, one colour (optionally with a stamped texture) or a gradient from one colour to another.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
    private final int fromColor;
    private final int toColor;
    private final TextureStyle stamp;

    private StrokeStyle(int fromColor, int toColor, TextureStyle stamp) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.stamp = stamp;
    }

    public static Builder colorBuilder(int color) {
        return new Builder(color, color);
    }

    public static Builder gradientBuilder(int fromColor, int toColor) {
        return new Builder(fromColor, toColor);
    }

    @Override
    public String toString() {
        String colors = fromColor == toColor ? String.format("color #%08X", fromColor)
                : String.format("gradient #%08X->#%08X", fromColor, toColor);
        return stamp == null ? colors : colors + " with " + stamp;
    }

    public static final class Builder {
        private final int fromColor;
        private final int toColor;
        private TextureStyle stamp;

        Builder(int fromColor, int toColor) {
            this.fromColor = fromColor;
            this.toColor = toColor;
        }

        /**
         * Takes only a TextureStyle here, whereas Google's builder takes any StampStyle, of which
         * TextureStyle is one kind.
         */
        public Builder stamp(TextureStyle stamp) {
            this.stamp = stamp;
            return this;
        }

        public StrokeStyle build() {
            return new StrokeStyle(fromColor, toColor, stamp);
        }
    }
}
