/*
 * Groups int constants in source-retained parameter annotations, which the compiler drops, so no
 * value is checked at run time; each group here defines just 0 and 1.
 */
package com.talvanor.map.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface AnimationConstants {

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface RepeatMode {
        int restart = 0;

        int reverse = 1;
    }

    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.SOURCE)
    @interface AnimationType {
        int scale = 0, gif = 1;
    }
}
