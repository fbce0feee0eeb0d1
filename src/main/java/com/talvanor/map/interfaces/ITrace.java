package com.talvanor.map.interfaces;

import com.talvanor.map.bean.Position;
import com.talvanor.map.bean.TraceOption;

/**
 * @className ITrace
 * @desc 轨迹相关
 */
public interface ITrace {

    /**
     * 添加轨迹图标
     * @param option option
     */
    void addTrace(TraceOption option);

    /**
     * 设置位置
     * @param position position
     */
    void setPosition(Position position);

    /**
     * 开始移动图标
     * @param startIndex startIndex
     * @param duration duration
     */
    void startMove(int startIndex, int duration);

    /**
     * 停止移动图标
     */
    void stopMove();

    /**
     * 清除轨迹图标
     */
    void clearTrace();

    /**
     * 释放资源
     */
    void release();
}
