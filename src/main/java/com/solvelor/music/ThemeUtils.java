package com.solvelor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and theme ids read from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, or 0. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource id (a style, say) a theme attribute holds, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given theme. */
    public static Context resolveTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return attrColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The theme's secondary text colour, or the fallback. */
    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return attrColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int attrColor(Context themed, int attr, int fallbackColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
