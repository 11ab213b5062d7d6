/*
 * Stand-in for the Android support library's AppCompatActivity (the support library is not served here):
 * only the members this app calls, handing on to the framework Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** The support library's hook for keeping an object across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
