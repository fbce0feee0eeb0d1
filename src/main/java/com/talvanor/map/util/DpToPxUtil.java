package com.talvanor.map.util;

import android.content.Context;

/**
 * dp to pixels at the screen's density, rounded to the nearest pixel.
 */
public class DpToPxUtil {

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 then truncating rounds positive values, e.g. 7 dp at density 1.5 is 10.5,
        // giving 11 px.
        return (int) (dp * scale + 0.5f);
    }
}
