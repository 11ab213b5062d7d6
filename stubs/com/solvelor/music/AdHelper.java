/*
 * Stand-in for the ad network (ads are not served here): it loads no ad and leaves the ad area empty.
 */
package com.solvelor.music;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into the layout; the stand-in shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would reload the ads after the screen restarts; the stand-in has none to reload. */
    public static void refresh() {
    }
}
