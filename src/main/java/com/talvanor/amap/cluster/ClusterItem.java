package com.talvanor.amap.cluster;

import com.amap.api.maps.model.LatLng;

/**
 * 聚合元素接口
 */
public interface ClusterItem {
    /**
     * 获取经纬度信息
     */
    LatLng getPosition();

    /**
     * 返回唯一key
     */
    String getKey();
}
