package com.talvanor.map.interfaces;

import com.talvanor.map.bean.search.Address;

import java.util.List;

/**
 * @className IGeocodeSearchListener
 * @desc 逆编码回调
 */
public interface IGeocodeSearchListener {

    /**
     * 获取逆编码地址的回调
     * @param addresses addresses
     */
    void onRegeocodeAddress(List<Address> addresses);
}
