/*
 * Lays out every screen in a fixed order: onCreate calls the subclass's setContentView, installs
 * R.id.toolbar as the action bar and turns on the up arrow, then onPostCreate reads the toolbar's
 * colour and hands it to onToolbarSwatchReady. onResume posts a one-second delayed call to
 * onDelayedAdLoad, and onPause cancels it. Subclasses steer all of this by overriding the hook
 * methods, whose defaults here switch most features off. A press on up finishes a detail screen,
 * or else restarts the first qualifying parent class and finishes this one.
 */
package com.solvelor.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of every screen: sets up the content and the toolbar, up navigation to the parent screen,
 * and the hooks that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";
    /**
     * A screen paused less than this long after resuming never gets onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Tied to the main looper, so the call runs on the UI thread; keeping one Runnable instance
     * lets onPause remove exactly what onResume posted.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can navigate up to one of its parent screens.
     */
    public static class ParentChecker {
        /**
         * navigationStyle is ignored, and so is isParentReachable; the answer depends only on
         * whether getParentClass finds a class.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return getParentClass(activity) != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
        if (getActionBar() != null) {
            // Shows the arrow from these two flags alone, without checking that a parent class
            // loads; if none does, a home press falls through to super.
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Stays -1, meaning unknown, unless the toolbar's background is a ColorDrawable; a missing
        // toolbar or an image background gives -1.
        int backgroundColor = -1;
        if (toolbar != null && toolbar.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
            backgroundColor = ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor();
        }
        if (backgroundColor != -1 && getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        // Called with or without a toolbar; the text colour is always passed as -1.
        onToolbarSwatchReady(backgroundColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * An overload, not the framework callback: inflater and extraItems are unused and the menu
     * goes to the one-argument version.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = isParentReachable() ? getParentClass(this) : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and closes
                // the screens above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called a moment after the screen is shown, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Called once the toolbar is set up, with its colours (-1 for a colour that is not known). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** The class names of the screens this one navigates up to, the first that exists being used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    private static Class<?> getParentClass(AndromoActivity activity) {
        // Names are tried in array order and the first match wins; an empty array gives null. For
        // {missing class, this screen's class, another Activity} the first is logged and skipped,
        // the second rejected, the third returned.
        for (String className : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(className);
                if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "No parent screen " + className);
            }
        }
        return null;
    }
}
