/*
 * Drives the app's start under Robolectric. It resolves the launcher intent, builds and sets up
 * that activity, and runs the main looper for six simulated seconds. It then draws the window to a
 * PNG and follows whatever activity the app started next. The loop stops after five screens or
 * when no activity was started, and each file name carries its step number, so the images keep
 * their order.
 */
package com.brarifen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start: Robolectric creates App, then the manifest's launcher activity;
 * from there the app's own flow decides where it goes. Each activity reached is printed and
 * drawn to target/screens/<n>-<name>.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's documents provider behind the folder picker's tree URIs.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The cap of five keeps a screen that relaunches itself, or two screens that start each
        // other, from looping forever; intent becomes null when the last screen started nothing.
        for (int n = 1; intent != null && n <= 5; n++) {
            // The intent's component names the class to build; asSubclass fails with
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("reached: " + cls.getName());
            // Six seconds of simulated time lets delayed posts, such as a splash timer, run, so
            // the next started activity is recorded before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            draw(activity.getWindow().getDecorView(), new File(dir, n + "-" + cls.getSimpleName() + ".png"));
            // Removes and returns one recorded start, or null when this screen started nothing,
            // which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void draw(View view, File out) throws Exception {
        // A fixed 1080x1920 measure and layout are needed because no real display pass sizes the
        // window here; without them, the decor view could have zero size and draw nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  screen: " + out.getPath());
    }
}
