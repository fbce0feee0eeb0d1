package com.talvanor.map.interfaces;

import com.talvanor.map.bean.PoiQuery;

/**
 * @className ISearch
 * @desc 查询
 */
public interface ISearch {

    /**
     * 查询
     * @param poiQuery poiQuery
     */
    void queryPoi(PoiQuery poiQuery);

    /**
     * 释放资源
     */
    void release();
}
