/*
 * Source-only annotation for parameters holding int codes 0 to 2 for the PS, MP4 and TS video
 * formats.
 */
package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface VideoFormat {
    int PS = 0;
    int MP4 = 1;
    int TS = 2;
}
