package com.talvanor.amap.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

/**
 * 聚合点的点击事件
 */
public interface ClusterClickListener {
    /**
     * 点击事件
     *
     * @param marker       被点击的Marker
     * @param clusterItems 聚合点内的元素
     */
    void onClick(Marker marker, List<ClusterItem> clusterItems);
}
