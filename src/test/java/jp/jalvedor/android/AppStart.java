/*
 * Drives one first run through Screen and asserts nothing; what it produces is the printed title,
 * the printed texts and the PNG file.
 */
package jp.jalvedor.android;

import java.io.File;

import backend.BackendServer;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README): with the backend stand-in running and a location
 * fix in the data set's first country, it goes through the first run as a new user (terms agreed,
 * the located country taken) to the map, then prints the toolbar title and the visible texts and
 * writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The first run loads its lists from this server, so it has to be up before install.
        BackendServer.start();
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        // The path is relative to the directory the test runs in.
        File png = new File("target/screenshot.png");
        Screen.screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
