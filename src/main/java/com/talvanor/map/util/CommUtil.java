package com.talvanor.map.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Colours from Dart's strings, and bitmaps of views that are never attached to a window.
 */
public class CommUtil {

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name as Android parses them; otherwise hex digits with an
     * optional 0x, six of them meaning an opaque colour ("ff27b087", "0xFF27B087", "27B087").
     * A malformed string throws.
     */
    public static int parseColor(String color) {
        // color must not be null; trim throws on it.
        String s = color.trim();
        // A leading '#' or anything that is not pure hex, such as a colour name, goes to Android's
        // parser, which throws on what it cannot read.
        if (s.startsWith("#") || !s.matches("(0[xX])?[0-9a-fA-F]+")) {
            return Color.parseColor(s);
        }
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        // Long, not int: eight digits such as ffffffff go past Integer.MAX_VALUE and would make
        // Integer.parseInt throw.
        long value = Long.parseLong(s, 16);
        if (s.length() == 6) {
            // Six digits get an opaque alpha, e.g. "27B087" becomes 0xFF27B087.
            value |= 0xFF000000L;
        } else if (s.length() != 8) {
            throw new IllegalArgumentException("Unknown color: " + color);
        }
        // The cast keeps the low 32 bits, so 0xFF27B087L becomes the negative int Android uses for
        // that colour.
        return (int) value;
    }

    /**
     * Measures the view at its own size, lays it out and draws it; null when it has no size.
     */
    public static Bitmap getBitmapFromView(View view) {
        return draw(view, 0);
    }

    /**
     * As getBitmapFromView, the children keeping the pixel sizes their layout params give; a view
     * without size still gives a 1x1 bitmap.
     */
    public static Bitmap createBitmapFromView(View view) {
        return draw(view, 1);
    }

    private static Bitmap draw(View view, int minSize) {
        // UNSPECIFIED puts no limit on the size, so the view reports the size it wants.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        // With minSize 0, a view that measures 0 in either direction returns null below. With 1 it
        // is drawn 1x1.
        int width = Math.max(minSize, view.getMeasuredWidth());
        int height = Math.max(minSize, view.getMeasuredHeight());
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The view must be laid out after measuring, or it would draw with no bounds.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Turns "\r\n", "\r" and an escaped "\n" (backslash, n) into line breaks; null stays null.
     */
    public static String normalizeLineEndings(String text) {
        if (text == null) {
            return null;
        }
        // "\r\n" must go first, or the '\r' replacement would turn it into two line breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\\n", "\n");
    }
}
