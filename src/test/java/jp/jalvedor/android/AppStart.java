package jp.jalvedor.android;

import java.io.File;

import jp.jalvedor.android.surface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): launches MainActivity with App, lets it run until
 * the screen settles, prints the toolbar title and the visible texts, and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity, 1500, 30000);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screenshot.png");
        Screen.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
