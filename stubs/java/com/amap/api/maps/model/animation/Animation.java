// Stand-in for AMap's marker Animation (com.amap.api.maps.model.animation): its settings only; the
// project builds animations but never starts one.
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {
    long duration;
    int repeatMode;
    int repeatCount;
    Interpolator interpolator;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }
}
