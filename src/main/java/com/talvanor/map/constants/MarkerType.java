/*
 * Lists marker kinds as int constants 0 to 13 inside a source-retained parameter annotation; each
 * value is used once with no gaps, so a new kind would take 14.
 */
package com.talvanor.map.constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface MarkerType {

    int car = 0;
    int parkingPoint = 1;
    int alarm = 2;
    int gasStation = 3;
    int parkingLot = 4;
    int expressway = 5;
    int tollGate = 6;
    int poiCenterPoint = 7;
    int trackStart = 8;
    int trackEnd = 9;
    int trackPosition = 10;
    int wayPoint = 11;
    int customize = 12;
    int trackPositionNoDirection = 13;
}
