/*
 * Source-only annotation for parameters whose int constants, 1 to 9, name image adjustments:
 * brightness, hue, saturation, contrast and sharpness, then the dilate, whiten, ruddy and smooth
 * indexes.
 */
package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface ImageParamType {
    /** 亮度 */
    int BRIGHTNESS = 1;
    /** 色度 */
    int HUE = 2;
    /** 饱和度 */
    int SATURATION = 3;
    /** 对比度 */
    int CONTRAST = 4;
    /** 锐度 */
    int SHARPNESS = 5;
    /** 膨胀指数 */
    int DILATE = 6;
    /** 美白指数 */
    int WHITEN = 7;
    /** 红润指数 */
    int RUDDY = 8;
    /** 磨皮指数 */
    int SMOOTH = 9;
}
