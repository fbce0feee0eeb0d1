/*
 * Defines string identifiers: a view type, a method channel name, argument keys prefixed param:,
 * call names prefixed method: and callback names prefixed event:. As interface fields they are
 * implicitly public static final compile-time constants, so their text is copied into each
 * compiled user and a changed value needs those users recompiled.
 */
package com.talvanor.map.constants;

public interface MapConstants {

    String MAP_VIEW_TYPE = "hat_map_view";

    String MAP_METHOD_CHANNEL = "com.talvanor.map/map_method_channel";

    /**
     * Each value is param: followed by the field name in lowercase without its PARAM_ prefix, so a
     * new key's text follows from its name.
     */
    String PARAM_CAR_STATUS = "param:car_status";
    String PARAM_ANIMATION_ENABLE = "param:animation_enable";
    String PARAM_WAY_POINT_COLOR = "param:way_point_color";
    String PARAM_SHOW_PLATENUM = "param:show_platenum";
    String PARAM_PADDING = "param:padding";
    String PARAM_MAP_TYPE = "param:map_type";
    String PARAM_KEY = "param:key";
    String PARAM_INDEX = "param:index";
    String PARAM_LOCATION_ACCURACY = "param:location_accuracy";
    String PARAM_CHANNEL_NAME = "param:channel_name";
    String PARAM_LONGITUDE = "param:longitude";
    String PARAM_LATITUDE = "param:latitude";
    String PARAM_SELECTED = "param:selected";
    String PARAM_LAYER = "param:layer";
    String PARAM_ZOOM_UI_ENABLE = "param:zoom_ui_enable";
    String PARAM_COST_TIME = "param:cost_time";
    String PARAM_DISTANCE = "param:distance";
    String PARAM_ZOOM_LEVEL = "param:zoom_level";
    String PARAM_JSON = "param:json";
    String PARAM_POSITION_CONVERT = "param:position_convert";

    /**
     * Call names follow the same pattern with method:, and callbacks with event:; the groups sit
     * by subject, so event names for trace progress, clicks and camera changes appear among the
     * calls.
     */
    String METHOD_INIT_KEY = "method:init_key";
    String METHOD_RELEASE = "method:release";

    String METHOD_ADD_MARKER = "method:add_marker";
    String METHOD_ADD_MARKERS = "method:add_markers";
    String METHOD_CLEAR_MARKERS = "method:clear_markers";
    String METHOD_MOVE_MARKER = "method:move_marker";
    String METHOD_REMOVE_MARKER = "method:remove_marker";
    String METHOD_REMOVE_MARKERS = "method:remove_markers";
    String METHOD_UPDATE_MARKERS = "method:update_markers";

    String METHOD_ADD_CLUSTERS = "method:add_clusters";
    String METHOD_UPDATE_CLUSTERS = "method:update_clusters";
    String METHOD_REMOVE_CLUSTERS = "method:remove_clusters";
    String METHOD_CLEAR_CLUSTERS = "method:clear_clusters";

    String METHOD_MOVE_CAMERA = "method:move_camera";

    String METHOD_LOCATION = "method:location";
    String METHOD_STOP_MOVE_TRACE = "method:stop_move_trace";
    String METHOD_START_MOVE_TRACE = "method:start_move_trace";
    /**
     * The prefix, not its place among the trace calls, marks this as a callback name.
     */
    String EVENT_TRACE_PROGRESS = "event:trace_progress";
    String METHOD_SET_TRACE_POSITION = "method:set_trace_position";
    String METHOD_ADD_TRACE = "method:add_trace";
    String METHOD_CLEAR_TRACE = "method:clear_trace";
    String EVENT_CLUSTER_CLICK = "event:cluster_click";
    String EVENT_MARKER_CLICK = "event:marker_click";
    String EVENT_LOCATION_CHANGE = "event:location_change";
    String EVENT_CAMERA_CHANGE = "event:camera_change";
    String EVENT_CAMERA_CHANGE_END = "event:camera_change_end";

    String EVENT_MAP_LONG_CLICK = "event:map_long_click";

    String METHOD_CLICK_MARKER = "method:click_marker";

    String METHOD_ADD_CIRCLE = "method:add_circle";

    String METHOD_REMOVE_SHAPE = "method:remove_shape";

    String METHOD_ADD_LINE = "method:add_line";

    String METHOD_ADD_POLYGON = "method:add_polygon";

    String METHOD_SWITCH_LAYER = "method:switch_layer";

    String METHOD_SHOW_PLATE_NUM = "method:show_plate_num";

    String METHOD_GET_LOCATION = "method:get_location";

    String METHOD_GET_ADDRESS = "method:get_address";

    String METHOD_GET_ADDRESS_AMAP = "method:get_address_amap";

    /**
     * This call and EVENT_POI_RESULT below are linked by name only; nothing here ties them
     * together.
     */
    String METHOD_POI_QUERY = "method:poi_query";

    String EVENT_POI_RESULT = "event:poi_result";
}
