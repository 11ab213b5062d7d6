package com.solvelor.music;

import android.content.Context;

/**
 * The app's name and colour, as the screens show them.
 */
public final class AppIdentity {

    private AppIdentity() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    /** The app's name; the accent colour is what the screens show it in beside the text. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
