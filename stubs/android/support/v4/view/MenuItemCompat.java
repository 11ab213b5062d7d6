/*
 * Stand-in for the Android support library's MenuItemCompat (the support library is not served here): the
 * (shrunk) members this app calls to show and take away a progress view on a menu item.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.solvelor.music.R;

public class MenuItemCompat {

    /** Shows a spinning progress view in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Takes the progress view away again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
