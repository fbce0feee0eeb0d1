package com.talvanor.map.interfaces;

import com.talvanor.map.bean.MarkerOption;

import java.util.List;

/**
 * @className IMarker
 * @desc 标记
 */
public interface IMarker<T> {

    /**
     * 添加标记
     * @param option option
     * @return marker
     */
    T addMarker(MarkerOption option);

    /**
     * 添加标记
     * @param options options
     */
    void addMarkers(List<MarkerOption> options);

    /**
     * 删除标记
     * @param id option id
     */
    void removeMarker(String id);

    /**
     * 删除标记
     * @param idList idList
     */
    void removeMarkers(List<String> idList);

    /**
     * 更新标记
     * @param markerOptions markerOptions
     */
    void updateMarkers(List<MarkerOption> markerOptions);

    /**
     * 移动标记
     * @param option option
     */
    void moveMarker(MarkerOption option);

    /**
     * 刷新标记
     */
    void refreshMarkers();

    /**
     * 清除标记
     */
    void clearMarkers();

    /**
     * 模拟地图标记点击
     * @param id id
     * @param selected 是否选中
     */
    void clickMarker(String id, boolean selected);

    /**
     * 释放资源
     */
    void release();

    /**
     * 获取标记图标
     * @param option 标志配置
     * @param selected 是否选中
     * @return V
     * @param <V> V
     */
    <V> V getMarkerIcon(MarkerOption option, boolean selected);
}
