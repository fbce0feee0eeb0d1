package com.talvanor.map.interfaces;

import com.talvanor.map.bean.Position;
import com.talvanor.map.constants.ZoomLevel;

import java.util.List;

/**
 * @className IBaseMap
 * @desc 地图基本功能
 */
public interface IBaseMap<T> {

    /**
     * 缩放地图
     * @param center 中心
     * @param level 级别
     * @param padding 边缘空白
     * @param animate 是否执行动画
     */
    void moveCameraCenter(List<T> center, ZoomLevel level, int padding, boolean animate);

    /**
     * 缩放地图
     * @param level level
     * @return int
     */
    int zoom(ZoomLevel level);

    /**
     * 根据地图类型将原始坐标转换成实际坐标
     * @param position position
     * @param gps gps
     * @return T
     */
    T getMapPosition(Position position, boolean gps);
    /**
     * 根据地图类型将原始坐标转换成实际坐标
     * @param positions positions
     * @param gps gps
     * @return List
     */
    List<T> getMapPositions(List<Position> positions, boolean gps);
}
