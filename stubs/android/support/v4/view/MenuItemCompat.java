/*
 * Stand-in for the Android support library's MenuItemCompat (the support library is not served here): the
 * members this app calls to put a view in place of a menu item and take it away, handing on to the framework.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
