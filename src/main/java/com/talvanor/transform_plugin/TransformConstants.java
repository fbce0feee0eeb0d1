/*
 * Names of the Flutter method channel, its method names, and the JSON keys that a call's string
 * argument carries.
 */
package com.talvanor.transform_plugin;

public interface TransformConstants {
    String TRANSFORM_METHOD_CHANNEL = "com.talvanor.transform/transform_method_channel";
    String METHOD_PS_TO_MP4 = "method:ps2mp4";
    String METHOD_TS_TO_MP4 = "method:ts2mp4";
    String PARAM_SOURCE_PATH = "param:source_path";
    String PARAM_SAVE_PATH = "param:save_path";
    String PARAM_HEADER_TYPE = "param:header_type";
    String PARAM_VIDEO_ENCODE_FORMAT = "param:video_encode_format";
}
