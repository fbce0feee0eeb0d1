package com.talvanor.map.constants;

/**
 * Ordered from most zoomed in to most zoomed out. The next and pre entries are relative steps, not
 * fixed levels.
 */
public enum ZoomLevel {
    max,
    street,//街
    town,//镇
    city,//城市
    province,//省
    country,//国家
    min,
    next,//增大一级
    pre//减小一级
}
