/*
 * Walks the app the way a user first sees it: the launch screen, then the main screen, a dialog if
 * one is showing, then the open drawer. The screen size is fixed at 360x640 dp at xhdpi, which is
 * 720x1280 px, and native graphics mode makes drawing produce real pixels. Each stop saves a PNG
 * and prints the visible texts. The fake main looper is advanced by set amounts between stops so
 * delayed work and animations can run.
 */
package fr.torrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (.ci/start, not part of the test run): the app from SplashActivity to MainActivity against
 * stubs/server, a PNG of each screen under target/screens/ (or -Dscreens.dir) and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppTour {

    @Test
    public void tour() throws Exception {
        TestServer.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the fake clock by 1.5 s so work the launch screen posts within that time runs
        // before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shoot(splash, "1-splash");
        TestServer.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The main screen is built from the exact intent the launch screen started, extras
        // included.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shoot(main, "2-main");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog draws in its own window, so it is shot from that window's root view rather than
        // the activity's.
        if (dialog != null && dialog.isShowing()) shoot(dialog.getWindow().getDecorView(), "3-main-dialog");
        main.findViewById(R.id.iv_toolbar_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shoot(main, "4-main-drawer");
    }

    private static void shoot(Activity activity, String name) throws Exception {
        shoot(activity.getWindow().getDecorView(), name);
    }

    private static void shoot(View root, String name) throws Exception {
        // The bitmap takes the root's laid-out size, 720x1280 for an activity window under these
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screens.dir system property overrides the default folder.
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View v) {
        // A hidden view is skipped along with its whole subtree.
        if (!v.isShown()) return;
        // Only text that is non-empty, not fully transparent and with some area on screen is
        // printed, so faded-out or scrolled-away labels are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getAlpha() > 0 && v.getGlobalVisibleRect(new Rect())) System.out.println("   " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            // Depth-first in child order, so texts print roughly in the order they are laid out.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
