/*
 * Drives the app's screens under Robolectric: launch and install start MainActivity and walk the
 * first run, the tap helpers act on dialogs and the drawer, and every one ends in settle, which
 * keeps the main looper and drawing going until the app's requests finish and the screen stops
 * changing. texts and frame read the view tree, and screenshot saves a frame as a PNG.
 */
package jp.jalvedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: lets the app's main looper and request threads run, and reads what the screen shows. */
public final class Screen {

    private Screen() {
    }

    /**
     * Runs the main looper while background work goes on, until no request of the app is pending
     * (no public Timer field of the activity or its fragments is set) and the visible texts stay
     * the same for quietMs.
     */
    public static void settle(FragmentActivity activity, long quietMs, long maxMs) {
        long start = System.currentTimeMillis();
        // Time of the last change seen; the quiet period is measured from here.
        long changed = start;
        List<String> last = texts(activity);
        while (System.currentTimeMillis() - start < maxMs) {
            // Advances the main looper's clock by 20 ms each round, while the real sleep below
            // gives request threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drawing each round lets views whose state advances while drawing get there, as on a
            // device.
            frame(activity);
            List<String> now = texts(activity);
            // A pending request counts as a change, so settling never ends while a Timer field is
            // set, even if the texts hold still.
            if (!now.equals(last) || pending(activity)) {
                last = now;
                changed = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - changed >= quietMs) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void settle(FragmentActivity activity) {
        settle(activity, 1500, 20000);
    }

    /**
     * getFields returns only public fields, inherited ones included, so a Timer kept in a
     * non-public field is not seen.
     */
    private static boolean pending(FragmentActivity activity) {
        List<Object> owners = new ArrayList<Object>();
        owners.add(activity);
        // The fragment list may be null, and so may entries in it; both are skipped.
        if (activity.getSupportFragmentManager().getFragments() != null) {
            owners.addAll(activity.getSupportFragmentManager().getFragments());
        }
        try {
            for (Object owner : owners) {
                for (Field field : owner == null ? new Field[0] : owner.getClass().getFields()) {
                    if (field.getType() == Timer.class && field.get(owner) != null) {
                        return true;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Starts the app as a new user would find it: location allowed, with this fix (or none). */
    public static MainActivity launch(Location fix) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its first start already finds location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With null no last known position is set, and the app starts without a fix.
        if (fix != null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        // setup runs create, start, postCreate, resume and visible before the app is left to
        // settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    public static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** Taps a button of the dialog on screen and lets the app run. */
    public static void tapDialog(FragmentActivity activity, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Settles after the click so whatever the button started has finished before the caller
        // reads the screen.
        settle(activity);
    }

    /** The first run through to the map: terms agreed, the located country chosen, Done. */
    public static MainActivity install(Location fix) {
        // Order matters: the terms dialog is answered first, then Done on the country screen
        // confirms the chosen country, and the last settle lets the map load.
        MainActivity activity = launch(fix);
        tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        settle(activity);
        return activity;
    }

    /** Taps the drawer row with this label and lets the app run. */
    public static void drawerItem(MainActivity activity, String label) {
        // Clicks every row whose "label" matches; with no match nothing is clicked, but the
        // activity still settles.
        for (int i = 0; i < activity.surfaceMenu.size(); i++) {
            if (label.equals(activity.surfaceMenu.get(i).get("label"))) {
                ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, i, i);
            }
        }
        settle(activity);
    }

    /** The map files the app holds. */
    public static List<String> surfaceFiles(MainActivity activity) {
        List<String> files = new ArrayList<String>();
        for (String file : activity.fileList()) {
            // find accepts a match anywhere in the name, not only across the whole name.
            if (MainActivity.SURFACE_FILE_PATTERN.matcher(file).find()) {
                files.add(file);
            }
        }
        return files;
    }

    /** The texts of the TextViews (buttons included) on screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or fully clipped view ends the walk for its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are dropped; children are visited depth first, which gives layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the window once, as a frame on a device would (Robolectric draws no frames itself). */
    public static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a root not yet laid out still gets a 1
        // by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        Bitmap bitmap = frame(activity);
        // The stream is closed even when compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
