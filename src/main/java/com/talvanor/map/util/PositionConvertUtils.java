/*
 * Converts latitude/longitude between GPS (WGS-84), GCJ-02 and BD-09 coordinates. WGS-84 to GCJ-02
 * adds offsets from two polynomial-and-sine series of the point's distance from longitude 105 and
 * latitude 35, turned into degrees with the ellipsoid's radii of curvature. The reverse subtracts
 * the same offset evaluated at the GCJ-02 point, so it is approximate. The BD-09 conversions shift
 * the GCJ-02 point and slightly perturb it in polar form, and the WGS-84/BD-09 pair chains both
 * steps. Points outside a latitude/longitude box skip the GCJ-02 offset.
 */
package com.talvanor.map.util;

import com.talvanor.map.bean.Position;

/**
 * 位置转换
 */
public class PositionConvertUtils {
    private static String TAG = PositionConvertUtils.class.getSimpleName();

    private PositionConvertUtils() {
    }

    //椭球长半轴
    public static double a = 6378245.0;
    //椭球第一偏心率的平方
    public static double ee = 0.00669342162296594323;
    public static double pi = 3.14159265358979324;

    //百度坐标系 (BD-09) 与 国测局坐标系 (GCJ-02)的转换算法 将 GCJ-02 坐标转换成 BD-09 坐标
    public static double x_pi = 3.14159265358979324 * 3000.0 / 180.0;

    /**
     * 地球标准层(GPS84) --> 火星坐标系(GCJ-02)
     */
    public static Position gps84_To_Gcj02(double latitude, double longitude) {
        // Outside China the input is returned unchanged, as transform does.
        if (outOfChina(latitude, longitude)) {
            MapLog.d(TAG, "out of china...");
            return new Position(latitude, longitude);
        }
        double dLat = transformLat(longitude - 105.0, latitude - 35.0);
        double dLon = transformLon(longitude - 105.0, latitude - 35.0);
        double radLat = latitude / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtmagic = Math.sqrt(magic);
        // The series give offsets in meters. Dividing by the meridian radius
        // a(1-ee)/(1-ee·sin²φ)^1.5 for latitude, and by the parallel radius
        // cosφ·a/sqrt(1-ee·sin²φ) for longitude, then multiplying by 180/pi, turns them into
        // degrees.
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtmagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtmagic * Math.cos(radLat) * pi);
        double mgLat = latitude + dLat;
        double mgLon = longitude + dLon;
        return new Position(mgLat, mgLon);
    }

    /**
     * 火星坐标系(GCJ-02) --> 地球标准层(GPS84)
     */
    public static Position gcj_To_Gps84(double lat, double lon) {
        // One inverse step: the forward offset at the GCJ-02 point p, transform(p) - p, is taken
        // as the offset at the unknown GPS point, giving 2p - transform(p). Outside the box,
        // transform returns p, so the input comes back unchanged.
        Position coords = transform(lat, lon);
        double longitude = lon * 2 - coords.getLongitude();
        double latitude = lat * 2 - coords.getLatitude();
        return new Position(latitude, longitude);
    }

    /**
     * 国测局坐标系 (GCJ-02) 转 百度坐标系 (BD-09)
     */
    public static Position gcj02_To_Bd09(double gg_lat, double gg_lon) {
        double x = gg_lon, y = gg_lat;
        // Treats the point as a vector from (0, 0) in degrees. The radius z changes by at most
        // 0.00002 and the angle theta by at most 0.000003 rad before the fixed 0.0065/0.006 shift
        // is added.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new Position(bd_lat, bd_lon);
    }

    /**
     * 百度坐标系 (BD-09) 转 国测局坐标系 (GCJ-02)
     */
    public static Position bd09_To_Gcj02(double bd_lat, double bd_lon) {
        // Removes the shift first and then the perturbations. These are evaluated at the BD-09
        // point rather than the GCJ-02 one, so a round trip lands close to, not exactly on, the
        // start.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new Position(gg_lat, gg_lng);
    }

    /**
     * 地球标准层(GPS84) --> 百度坐标系(BD-09)
     */
    public static Position gps84_To_bd09(double lat, double lon) {
        // 先将GPS84地球坐标系转火星坐标系
        Position gcj02 = gps84_To_Gcj02(lat, lon);

        if (gcj02 == null) {
            return null;
        }

        // 将火星坐标系转百度坐标系
        return gcj02_To_Bd09(gcj02.getLatitude(), gcj02.getLongitude());
    }

    /**
     * 百度坐标系(BD-09) --> 地球标准层(GPS84)
     */
    public static Position bd09_To_Gps84(double latitude, double longitude) {
        Position gcj02 = bd09_To_Gcj02(latitude, longitude);
        // Reverse of gps84_To_bd09: the BD-09 step is undone first, then the approximate GCJ-02
        // inverse.
        return gcj_To_Gps84(gcj02.getLatitude(), gcj02.getLongitude());
    }

    /**
     * Same computation as gps84_To_Gcj02, with y as latitude and x as longitude and no log line;
     * gcj_To_Gps84 uses it to estimate the offset.
     */
    public static Position transform(double y, double x) {
        if (outOfChina(y, x)) {
            return new Position(y, x);
        }

        double dLat = transformLat(x - 105.0, y - 35.0);
        double dLon = transformLon(x - 105.0, y - 35.0);
        double radLat = y / 180.0 * pi;
        double magic = Math.sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
        dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * pi);
        double mgLat = y + dLat;
        double mgLon = x + dLon;
        return new Position(mgLat, mgLon);
    }

    /**
     * The parameters are offsets from longitude 105 (x) and latitude 35 (y).
     */
    public static double transformLat(double x, double y) {
        // The abs inside sqrt keeps the term defined for points west of longitude 105 or south of
        // latitude 35, where x or y is negative.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 判断坐标是否位于中国境外
     */
    public static boolean outOfChina(double latitude, double longitude) {
        // A plain rectangle check; because the comparisons are strict, a coordinate exactly on an
        // edge counts as inside.
        return longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271;
    }
}
