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
     * @param mode mode: 0普通地图 1卫星地图
     * @param isTraffic trafic: 是否显示交通路况
     */
    void switchLayer(int mode, boolean isTraffic);

    /**
     * 释放资源
     */
    void release();
}
