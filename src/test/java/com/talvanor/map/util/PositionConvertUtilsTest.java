/*
 * Checks the conversion between WGS-84 GPS coordinates and GCJ-02, the offset datum used for maps
 * in China. For four points inside China, the forward shift must be noticeable, and gcj_To_Gps84
 * must undo it to within 3e-5 degrees. Points outside China must pass through both ways, and
 * through transform, exactly unchanged.
 */
package com.talvanor.map.util;

import static org.junit.Assert.assertEquals;

import com.talvanor.map.bean.Position;

import org.junit.Test;

public class PositionConvertUtilsTest {

    @Test
    public void gcjRoundTripComesBackWithinAFewMetres() {
        // Each pair is {latitude, longitude}, the order both conversion methods take.
        double[][] points = {{31.2317, 121.4708}, {39.9087, 116.3975}, {22.5431, 114.0579}, {45.75, 126.65}};
        for (double[] p : points) {
            Position gcj = PositionConvertUtils.gps84_To_Gcj02(p[0], p[1]);
            // The offset is a few hundred metres; the way back lands within a few metres.
            assertEquals(true, Math.abs(gcj.getLatitude() - p[0]) + Math.abs(gcj.getLongitude() - p[1]) > 1e-3);
            Position back = PositionConvertUtils.gcj_To_Gps84(gcj.getLatitude(), gcj.getLongitude());
            // 3e-5 degrees of latitude is about 3.3 m (1 degree is about 111 km), so the inverse
            // is only approximate, not exact.
            assertEquals(p[0], back.getLatitude(), 3e-5);
            assertEquals(p[1], back.getLongitude(), 3e-5);
        }
        // Outside China nothing moves either way.
        Position paris = PositionConvertUtils.gcj_To_Gps84(48.8566, 2.3522);
        // A delta of 0 demands exact equality, so outside China the value must come back
        // untouched, not merely close.
        assertEquals(48.8566, paris.getLatitude(), 0);
        // transform is called directly as well, and it too must leave the Paris longitude exactly
        // as given.
        assertEquals(2.3522, PositionConvertUtils.transform(48.8566, 2.3522).getLongitude(), 0);
        Position newYork = PositionConvertUtils.gps84_To_Gcj02(40.7128, -74.006);
        assertEquals(40.7128, newYork.getLatitude(), 0);
        assertEquals(-74.006, newYork.getLongitude(), 0);
    }
}
