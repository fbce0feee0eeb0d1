// Stand-in for AMap's search ServiceSettings (com.amap.api.services.core): keeps the privacy
// answers.
package com.amap.api.services.core;

import android.content.Context;

/**
 * The answers are only stored, and searches here run whatever they are, unlike AMap, whose
 * searches fail until privacy is agreed.
 */
public class ServiceSettings {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
