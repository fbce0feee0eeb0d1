// Stand-in for Google Play services' location Priority (com.google.android.gms:play-services-location,
// not on Maven Central, a client of Play services).
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
