// Stand-in for AMap's AlphaAnimation (com.amap.api.maps.model.animation): a fade's settings.
package com.amap.api.maps.model.animation;

public class AlphaAnimation extends Animation {
    final float fromAlpha;
    final float toAlpha;

    public AlphaAnimation(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }
}
