/*
 * Exercises MainActivity's map surface with synthesized touch events and clicks while the local
 * BackendServer serves stations, surfaces and images. touch turns a list of points into one
 * gesture and then settles the activity. tapSource first maps a surface-image pixel to view
 * coordinates, so a tap lands on a data position whatever the current zoom and pan. The tests
 * cover pinning and clearing a station card, a double tap during loading, panning onto the next
 * surface, the location button, and a failed download followed by a retry.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurfaceFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    // Central is at (480,400) on the West map; the data puts the first run there.
    private static MainActivity installed() {
        return Screen.install(Screen.location(30.02, 150.096));
    }

    private static void touch(MainActivity activity, View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // All events share the down time, so the view sees one gesture: the first point is
            // ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE, 200 ms apart. Two equal
            // points make a tap. A single point sends only ACTION_DOWN, because the first-index
            // check wins.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 200, action, points[i][0], points[i][1], 0));
        }
        Screen.settle(activity);
    }

    public static void tapSource(MainActivity activity, float x, float y) {
        SurfaceImageView view = activity.getSurfaceFragment().surfaceImageView;
        PointF p = view.sourceToViewCoord(x, y);
        touch(activity, view, new float[][] { { p.x, p.y }, { p.x, p.y } });
    }

    @Test
    public void tapOnStationPinsItAndOpensItsCardTapElsewhereClearsThem() {
        MainActivity activity = installed();
        tapSource(activity, 300, 380);
        SurfaceImageView view = activity.getSurfaceFragment().surfaceImageView;
        assertEquals(new PointF(300, 380), view.pin);
        assertTrue(Screen.texts(activity).toString().contains("Brookside"));

        // No station lies within tap reach of (420,250), so this tap clears the pin and removes
        // the station card fragment.
        tapSource(activity, 420, 250);
        assertNull(view.pin);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.fr_station_handle_tag)));
    }

    @Test
    public void doubleTapWhileTheMapStillLoadsIsIgnored() {
        // Unlike installed(), the test accepts the dialog and the done action itself, so the taps
        // below arrive while the surface may still be loading.
        MainActivity activity = Screen.launch(Screen.location(30.02, 150.096));
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_done);
        SurfaceImageView view = activity.getSurfaceFragment().surfaceImageView;
        long t = SystemClock.uptimeMillis();
        // Two taps 60 ms apart at one spot, well inside Android's default double-tap timeout; the
        // test passes if the view still becomes ready.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, actions[i], 100, 100, 0));
        }
        Screen.settle(activity);
        assertTrue(activity.getSurfaceFragment().surfaceImageView.isReady());
    }

    @Test
    public void panningPastTheEastEdgeOpensTheNextMap() {
        MainActivity activity = installed();
        SurfaceImageView view = activity.getSurfaceFragment().surfaceImageView;
        // Each drag moves from x=300 to x=10 and ends without motion, panning towards the east;
        // the assertions only hold after both drags.
        touch(activity, view, new float[][] { { 300, 200 }, { 250, 200 }, { 150, 200 }, { 50, 200 }, { 10, 200 }, { 10, 200 } });
        touch(activity, view, new float[][] { { 300, 200 }, { 250, 200 }, { 150, 200 }, { 50, 200 }, { 10, 200 }, { 10, 200 } });
        // FC switching to 91002 together with the East title shows that the next surface was
        // opened.
        assertEquals(91002, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0));
        assertEquals("Xanadia [East]", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void locationButtonMovesToTheNearestStationWithPinAndCard() {
        MainActivity activity = installed();
        // Robolectric's shadow supplies a last known GPS fix, so the button has a location without
        // real hardware.
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, Screen.location(30.016, 150.03));
        activity.getSurfaceFragment().locationButton.performClick();
        Screen.settle(activity);
        assertEquals(new PointF(150, 420), activity.getSurfaceFragment().surfaceImageView.pin);
        assertTrue(Screen.texts(activity).toString().contains("Ashford"));
    }

    @Test
    public void failedDownloadShowsRetryAndRetryDownloadsAgain() throws Exception {
        MainActivity activity = installed();
        // With the server stopped, the East download fails. The finally block restarts the server
        // even if the drawer click throws, so the retry and later tests find it listening.
        BackendServer.stop();
        try {
            // the East map is not downloaded yet: choose it in the drawer
            android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawer_list);
            for (int i = 0; i < activity.surfaceMenu.size(); i++) {
                // Drawer entries are maps keyed by "label", and the East entry's index is its list
                // position.
                if ("East".equals(activity.surfaceMenu.get(i).get("label"))) {
                    drawer.performItemClick(null, i, i);
                }
            }
            Screen.settle(activity);
        } finally {
            BackendServer.start();
        }
        SurfaceFragment surface = activity.getSurfaceFragment();
        assertEquals(View.VISIBLE, surface.notFoundRetryLayout.getVisibility());
        surface.retryButton.performClick();
        Screen.settle(activity);
        assertEquals(View.INVISIBLE, surface.notFoundRetryLayout.getVisibility());
        assertEquals(91002, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0));
    }
}
