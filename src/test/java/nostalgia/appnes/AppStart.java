/*
 * start runs in a fixed order: it copies the optional files, builds the manifest's launcher
 * activity with setup, settles, then prints the texts and draws the decor view to a PNG. settle
 * drains two queues in turn, the main looper and AsyncTask's serial executor, and holds no state
 * of its own.
 */
package nostalgia.appnes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * README's start: runs the app the way Android does, in Robolectric. The manifest's Application,
 * then the LAUNCHER activity; waits for the library load, prints the texts on screen and writes
 * target/start.png. -Dstart.files=DIR copies DIR (e.g. pkg/config.json) into the app's files first.
 * Not matched by Surefire's test patterns, so only `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Lets background tasks and the main looper finish what the start queued. */
    public static void settle() throws InterruptedException {
        // Each round idles the main looper, then queues a countdown behind everything already on
        // the serial executor and waits for it to run. The next round then delivers what those
        // tasks posted back. If 20 seconds pass, await returns false and the loop goes on without
        // failing.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(20, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        // A last idle delivers the results posted by the final round's tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String files = System.getProperty("start.files");
        if (files != null) {
            Path from = Paths.get(files);
            // Files.walk yields the root first and parents before children, so each folder exists
            // before its files are copied. The root relativizes to an empty path, which maps to
            // the files folder. Files.copy without options throws if a target already exists.
            for (Path path : (Iterable<Path>) Files.walk(from)::iterator) {
                Path to = app.getFilesDir().toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher component comes from the package manager, so whatever activity the manifest
        // marks as launcher is built, with the launch intent.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + app.getClass().getName() + " / " + type.getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole. Texts print depth-first in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
