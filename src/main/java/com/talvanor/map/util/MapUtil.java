package com.talvanor.map.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * @className MapUtil
 */
public class MapUtil {

    /**
     * The Google API key from the manifest's meta-data com.google.android.geo.API_KEY; null when
     * the manifest carries none.
     */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so it is checked before
            // getString.
            return info.metaData == null ? null : info.metaData.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of this app's own package is logged and answered as no key.
            MapLog.e("MapUtil", e.getMessage());
            return null;
        }
    }
}
