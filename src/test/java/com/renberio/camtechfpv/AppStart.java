/*
 * Launches the app's real start under Robolectric and writes two screenshots for a person to look
 * at; nothing is asserted. MainActivity is set up, given real time and a drained looper, then
 * drawn to target/home.png. Its Start button is clicked, and the intent it recorded is used to
 * build NewControlActivity, which is drawn to target/control.png. Both activities are then taken
 * down, control screen first.
 */
package com.renberio.camtechfpv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lcfld.hawkeye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (see README): MyApplication and the launcher MainActivity,
 * landscape 1920x1080. Saves target/home.png, taps Start and saves target/control.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so permission checks made while it starts already
        // see both as held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Real sleep rather than Robolectric time, so work started on other threads can finish;
        // the idle then runs whatever those threads posted to the main looper before the shot.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        save(main.get(), "target/home.png");

        main.get().findViewById(R.id.act_main_start).performClick();
        // Robolectric only records the started intent, so the control screen is built by hand from
        // that intent to receive the same extras.
        ActivityController<NewControlActivity> control = Robolectric.buildActivity(NewControlActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        save(control.get(), "target/control.png");
        control.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a view that has not been laid out has width 0, and
        // createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(path).getAbsolutePath());
    }
}
