/*
 * Reads theme values for a context: resource ids and colours via Theme.resolveAttribute with
 * references followed, and text colour and disabled alpha via obtainStyledAttributes on a context
 * such as resolveTheme returns.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute points at, 0 if the theme leaves it unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the end, and a final literal value has resourceId 0, so that
        // case also returns 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context themed with the given style. */
    static Context resolveTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour an attribute points at, -1 if the theme leaves it unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // An inline colour holds its ARGB in data; a colour resource reference is loaded by its id
        // instead.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : -1;
    }

    /** The primary text colour of the themed context. */
    static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The active colour dimmed by the themed context's disabled alpha. */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 is used when the theme gives no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // The unsigned shift yields alpha 0 to 255. Example: 0xFF336699 at alpha 0.5 gives 127.5,
        // truncated to 127, so 0x7F336699 with RGB unchanged.
        int activeAlpha = activeColor >>> 24;
        return ((int) (activeAlpha * alpha) << 24) | (activeColor & 0x00FFFFFF);
    }
}
