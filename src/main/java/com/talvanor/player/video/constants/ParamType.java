/*
 * Source-only annotation for method parameters, with one int constant, image, set to 0.
 */
package com.talvanor.player.video.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)//表示注解的位置在方法参数
@Retention(RetentionPolicy.SOURCE)//表示注解的生命周期是在源码中
public @interface ParamType{
    int image = 0;
}
