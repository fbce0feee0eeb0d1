/*
 * Lists playback rates from 16x down to 1/16x. Each rate pairs a text key with an int speed scaled
 * so that normal speed is 16: for example, 2x gives 32 and 1/4 gives 4.
 */
package com.talvanor.player.constants;

public enum PlaySpeed {
    SPEED_16("16", 256),
    SPEED_8("8", 128),
    SPEED_4("4", 64),
    SPEED_2("2", 32),
    SPEED_1("1", 16),
    SPEED_1_2("1/2", 8),
    SPEED_1_4("1/4", 4),
    SPEED_1_8("1/8", 2),
    SPEED_1_16("1/16", 1);

    private String key;
    private int speed;
    private final static int PLAY_SPEED_DEFAULT = SPEED_1.speed;

    PlaySpeed(String key, int speed) {
        this.key = key;
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return "PlaySpeed{" +
               "key='" + key + '\'' +
               ", speed=" + speed +
               '}';
    }

    /**
     * Maps a text key back to its constant. An unknown key such as "3" falls through to SPEED_1,
     * while a null key throws NullPointerException from the string switch.
     */
    public static PlaySpeed valueOfKey(String key) {
        switch (key) {
            case "16":
                return SPEED_16;
            case "8":
                return SPEED_8;
            case "4":
                return SPEED_4;
            case "2":
                return SPEED_2;
            case "1/2":
                return SPEED_1_2;
            case "1/4":
                return SPEED_1_4;
            case "1/8":
                return SPEED_1_8;
            case "1/16":
                return SPEED_1_16;
            case "1":
            default:
                return SPEED_1;
        }
    }
}
