package com.talvanor.map.interfaces;

import com.talvanor.map.bean.CircleOption;
import com.talvanor.map.bean.LineOption;
import com.talvanor.map.bean.PolygonOption;

/**
 * @className IShape
 * @desc 形状
 */
public interface IShape {

    /**
     * 添加圆形
     * @param option option
     */
    void addCircle(CircleOption option);

    /**
     * 添加折线
     * @param option option
     */
    void addLine(LineOption option);

    /**
     * 添加多边形
     * @param option option
     */
    void addPolygon(PolygonOption option);

    /**
     * 删除形状
     * @param id id
     */
    void remove(String id);

    /**
     * 释放资源
     */
    void release();
}
