// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base,
// not on Maven Central, a client of Play services): only the result code the project compares.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
