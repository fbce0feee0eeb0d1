/*
 * Source-only int annotations that mark the allowed header types, 1 to 4, and video encode
 * formats, 1 and 2, for int parameters such as headerType.
 */
package com.talvanor.transform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface TransformConstants {
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    @interface HeaderType {
        int HIK = 1;
        int SDP = 2;
        int STREAM_NO_HEADER = 3;
        int FILE_NO_HEADER = 4;
    }


    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    @interface VideoEncodeFormat {
        int H264 = 1;
        int H265 = 2;
    }
}
