/*
 * Source-only annotation for parameters that holds int codes 0 to 6 for stream sources; PRIVATE,
 * code 1, is marked deprecated.
 */
package com.talvanor.player.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface StreamType {
    int HTTP = 0;
    @Deprecated
    int PRIVATE = 1;
    int RTSP = 2;
    int LOCAL_FILE = 3;
    int PRIVATE_UNIVERSAL = 4;
    int PRIVATE_CONSUMER = 5;
    /** HLS协议 */
    int HLS = 6;
}
