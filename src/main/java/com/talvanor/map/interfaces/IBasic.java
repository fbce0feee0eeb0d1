package com.talvanor.map.interfaces;

/**
 * @className IBasic
 * @desc 基本功能
 */
public interface IBasic {

    /**
     * 开始定位
     */
    void startLocation();

    /**
     * 切换底图
     * @param layer layer: 1卫星地图 2交通路况
     * @param show 是否显示
     */
    void switchLayer(int layer, boolean show);

    /**
     * 释放资源
     */
    void release();
}
