/*
 * A mutable point with motion data: coordinates plus heading, speed and time, all set through
 * setters or, for the coordinates alone, the two-argument constructor.
 */
package com.talvanor.map.bean;

/**
 * A point with its heading (degrees), speed and time. Latitude comes first in the constructor.
 */
public class Position {

    private double latitude;
    private double longitude;
    private int direction;
    private float speed;
    /**
     * A long whose unit this class does not fix; the setter stores any value.
     */
    private long time;

    /**
     * Leaves every field 0: the point 0,0 with no heading, speed or time.
     */
    public Position() {
    }

    /**
     * Sets only the coordinates; direction, speed and time stay 0. Swapped arguments are stored
     * silently, since both are plain doubles.
     */
    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "Position{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", direction=" + direction +
                ", speed=" + speed +
                ", time=" + time +
                '}';
    }
}
