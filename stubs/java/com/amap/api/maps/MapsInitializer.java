// Stand-in for AMap's MapsInitializer (com.amap.api.maps): Maven Central's 3dmap stops at 8.0.0,
// which lacks the privacy calls. Keeps the key and the privacy answers, logged.
package com.amap.api.maps;

import android.content.Context;
import android.util.Log;

public class MapsInitializer {
    private static String apiKey;
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    public static void setApiKey(String key) {
        apiKey = key;
        Log.i("AMap", "api key set (" + key.length() + " characters)");
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
