/*
 * Builds one activity through its full setup and lets started services and main-looper work run.
 * It then prints the visible texts to standard output and renders the window into a fixed 480 by
 * 800 pixel PNG. The screen name comes from a system property and is resolved inside this package.
 */
package com.solvelor.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric: the home screen, or the screen named by -Dscreen=ClassName.
 * Prints the texts on screen and writes a PNG of it to target/screen-ClassName.png.
 * Not a test (surefire's default includes leave it out): run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "HomeActivity");
        // An unknown name throws ClassNotFoundException and a class that is not an activity throws
        // ClassCastException, so the run fails before anything is drawn.
        Class<? extends Activity> screen = Class.forName("com.solvelor.music." + name).asSubclass(Activity.class);
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // The host runs once right after setup and again after two seconds of main-looper time, so
        // work the screen posts with a delay is included.
        host.run();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getTitle());
        printTexts(root);
        // Exact measure specs force the window to 480 by 800 whatever its content asks for,
        // matching the bitmap below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden texts
        // are never printed; the rest is printed depth first.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
