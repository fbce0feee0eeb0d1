package com.talvanor.amap.cluster;

import com.amap.api.maps.model.BitmapDescriptor;

/**
 * 聚合点绘制interface
 */
public interface ClusterRender {
    /**
     * 根据聚合点的元素的数目展示
     */
    BitmapDescriptor getBitmapDescriptor(int clusterCount, ClusterItem clusterItem);
}
