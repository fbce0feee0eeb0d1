package com.talvanor.map.interfaces;

import com.talvanor.map.bean.MarkerOption;

import java.util.List;

/**
 * @className ICluster
 * @desc 点聚合功能
 */
public interface ICluster {

    /**
     * 添加聚合点
     * @param markerOptions markerOptions
     */
    void addClusters(List<MarkerOption> markerOptions);
    /**
     * 删除相应的聚合点
     * @param idList idList
     */
    void removeClusters(List<String> idList);

    /**
     * 更新聚合点
     * @param markerOptions markerOptions
     */
    void updateClusters(List<MarkerOption> markerOptions);

    /**
     * 刷新聚合点
     */
    void refreshClusters();

    /**
     * 清除所有聚合点
     */
    void clearClusters();

    /**
     * 释放资源
     */
    void release();

}
