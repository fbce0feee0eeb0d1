// Stand-in for Google's Places SDK entry point (com.google.android.libraries.places:places, not on
// Maven Central; its searches run on Google's servers). The stand-in's client searches the data file
// stubs/data/places.json and needs no API key.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.util.Log;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static volatile boolean initialized;

    private Places() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The key is never checked here; Google's servers reject requests made with an invalid key.
     */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
        Log.d("GoogleMap", "places initialized, key " + (apiKey == null ? "none" : "given"));
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient();
    }
}
