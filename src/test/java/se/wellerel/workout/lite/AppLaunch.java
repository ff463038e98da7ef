/*
 * Resolves the launcher activity through the app's package manager and starts it via DeviceCase so
 * the main looper settles. The same decor view is then used twice: walked depth-first for visible
 * text, and drawn into an ARGB bitmap sized to the laid-out view, which is compressed to PNG.
 */
package se.wellerel.workout.lite;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as Android does (AppCore, then the manifest's launcher activity) on
 * a device with Play services and granted permissions, prints the home screen's texts and writes
 * target/home-screen.png. Not part of the default test run: `mvn -q test -Dtest=AppLaunch`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch extends DeviceCase {

    @Test
    public void launch() throws Exception {
        System.out.println("Application: " + app.getClass().getName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launcher);
        // Class.forName loads the manifest's component name; asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = start(type, launcher);
        System.out.println("Launcher: " + type.getSimpleName() + ", title \"" + home.getTitle() + "\"");
        printTexts(home.getWindow().getDecorView());

        View root = home.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup; createBitmap would throw if layout
        // left either side at zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE cuts off its whole subtree, so texts inside invisible or gone
        // groups never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too; empty texts are skipped, and children
        // are visited in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
