/*
 * Stand-in for the Android support library's ContextCompat (the support library is not served here):
 * only the members this app calls, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // The stub always makes the API 26 call, whereas the support library uses startService
        // below 26.
        context.startForegroundService(intent);
    }
}
