/*
 * Converts an image setting, keyed by an ImageParamType constant, into the value passed on for
 * that setting.
 */
package com.talvanor.player.utils;

import com.talvanor.player.constants.ImageParamType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HikPlayerUtil {
    public static final String TAG = "HikPlayerUtil";

    /**
     * 换算图像参数值
     *
     * @param key   关键字
     * @param value 需要换算的值
     */
    public static float getImageParamValue(int key, int value) {
        switch (key) {
            case ImageParamType.BRIGHTNESS:
            case ImageParamType.HUE:
            case ImageParamType.SATURATION:
            case ImageParamType.CONTRAST:
            case ImageParamType.SHARPNESS:
            case ImageParamType.WHITEN:
            case ImageParamType.RUDDY:
            case ImageParamType.SMOOTH: {
                // Scales a percentage to a fraction, for example 50 becomes 0.5.
                return value / 100f;
            }
            case ImageParamType.DILATE: {
                // Computes value*4/100 rounded half up to a whole number and returns it as a
                // float: 30 gives 1.2, which becomes 1, and 40 gives 1.6, which becomes 2.
                return new BigDecimal(value * 4.0).divide(new BigDecimal(100), RoundingMode.HALF_UP).intValue();
            }
        }
        // Any other key yields 0.
        return 0;
    }

}
