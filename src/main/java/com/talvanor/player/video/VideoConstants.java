/*
 * Holds string keys grouped by prefix. Keys starting with event name view events, method names
 * commands, status names state changes, and param names the values passed with them. One more key
 * names the type of the created video view. Every value in the file differs from the others, so
 * the groups never share a key.
 */
package com.talvanor.player.video;

/**
 * Interface fields are implicitly public, static and final, so members with and without those
 * modifiers behave the same. As compile-time constants they are copied into the code that reads
 * them, so a changed value takes effect there only after that code is recompiled.
 */
public interface VideoConstants {

    //----------------------------view 事件 -----------------------
    String EVENT_VIDEO_VIEW_CLICK = "event:video_view_click"; //点击事件

    //--------------------------------------------------------------

    //----------------------------方法调用 -----------------------

    /**
     * 点播，开始播放
     */
    public static final String METHOD_PLAY = "method:play";
    /**
     * 停止播放
     */
    public static final String METHOD_STOP = "method:stop";
    /**
     * 暂停
     */
    public static final String METHOD_PAUSE = "method:pause";
    /**
     * 从暂停状态恢复播放
     */
    public static final String METHOD_RESUME_PLAY = "method:resume_play";
    /**
     * 开启声音
     */
    public static final String METHOD_OPEN_SOUND = "method:open_sound";
    /**
     * 关闭声音
     */
    public static final String METHOD_CLOSE_SOUND = "method:close_sound";
    /**
     * 开始录屏
     */
    public static final String METHOD_START_RECORD = "method:start_record";
    /**
     * 结束录屏
     */
    public static final String METHOD_STOP_RECORD = "method:stop_record";


    /**
     * 水平翻转
     */
    public static final String METHOD_HORIZONTAL_FLIP = "method:horizontal_flip";

    /**
     * 垂直翻转
     */
    String METHOD_VERTICAL_FLIP = "method:vertical_flip";
    /**
     * 参数调整
     */
    public static final String METHOD_SET_PARAMS = "method:set_params";

    /**
     * 设置播放速度
     */
    String METHOD_SET_PLAY_SPEED = "method:set_play_speed";

    /**
     * 获取截图大小
     */
    String METHOD_GET_PICTURE_SIZE = "method:get_picture_size";

    /**
     * 截图
     */
    String METHOD_CAPTURE_SCREEN = "method:capture_screen";

    /**
     * seek到指定时间
     */
    String METHOD_SEEK = "method:seek";

    //----------------------------status  ----------------------- （播放器的一些状态变化）

    /**
     * 开始播放
     */
    String STATUS_PLAY_START = "status:play_start";

    /**
     * 播放完成
     */
    String STATUS_PLAY_END = "status:play_end";
    /**
     * 播放失败
     */
    String STATUS_PLAY_FAIL = "status:play_fail";

    /**
     * 播放相关正在加载中
     */
    String STATUS_LOADING = "status:loading";

    /**
     * 当前播放的进度
     */
    String STATUS_PLAY_PROGRESS = "status:play_progress";

    /**
     * 暂停成功
     */
    String STATUS_PAUSED_SUCCESS = "status:paused_success";

    /**
     * 恢复播放
     */
    String STATUS_RESUME_SUCCESS = "status:resume_success";
    /**
     * 终止播放
     */
    String STATUS_STOP_SUCCESS = "status:stop_success";

    /**
     * 接收到的总数据
     */
    String STATUS_RECEIVE_DATA_TOTAL = "status:receive_data_total";
    /**
     * 接收到的数据统计
     */
    String STATUS_RECEIVE_DATA_STAT = "status:receive_data_stat";


    //----------------------------param -----------------------
    /**
     * 保存路径
     */
    String PARAM_SAVE_PATH = "param:save_path";

    /**
     * 进度
     */
    String PARAM_PLAY_PROGRESS = "param:play_progress";

    /**
     * key
     */
    String PARAM_KEY = "param:key";

    /**
     * value
     */
    String PARAM_VALUE = "param:value";

    /**
     * 错误或成功码
     */
    String PARAM_CODE = "param:code";


    /**
     * 错误或成功的消息
     */
    String PARAM_MSG = "param:msg";

    /**
     * json数据
     */
    String PARAM_JSON = "param:json";

    String PARAM_CHANNEL_NAME = "param:channel_name";

    /**
     * 方法回调
     */
    String PARAM_LISTENER_CALLBACK = "param:listener_callback";

    /**
     * 当前播放器的id
     */
    String PARAM_PLAYER_ID = "param:player_id";


    /**
     * 播放速度
     */
    String PARAM_PLAY_SPEED = "param:play_speed";


    String PARAM_TYPE = "param:type";

    String PARAM_SIZE = "param:size";
    String PARAM_SEEK_TIME = "param:seek_time";

    String PARAM_PLAYER_OPTION = "param:player_option";

    /**
     * 渲染View的TextureId
     */
    String PARAM_TEXTURE_ID = "param:texture_id";
    String PARAM_IS_FLIP = "param:is_flip";

    /**
     * 总时长
     */
    String PARAM_TOTAL_TIME = "param:total_time";

    /**
     * 截取的图片宽度
     */
    String PARAM_PICTURE_WIDTH = "param:picture_width";
    /**
     * 截取的图片长度
     */
    String PARAM_PICTURE_HEIGHT = "param:picture_height";

    //----------------------------创建 的 view 或者Object类型  -----------------------
    String PLAYER_VIDEO_VIEW_TYPE = "hat_video_view";

}
