/*
 * Robolectric tests of the stop list reached from a station page: each test installs the app,
 * opens a station page through StationContentFragmentTest's helpers, presses the stop button of
 * the first line row and checks what StopFragment shows. The backend serves both the installation
 * and the stop list, so it is started once for the class. The retry test stops it for a single
 * click and restarts it in a finally block so the retry and later tests find it up. Every action
 * is followed by Screen.settle so that queued loads and fragment changes finish before anything is
 * asserted.
 */
package jp.jalvedor.android.stop;

import static jp.jalvedor.android.station.StationContentFragmentTest.installed;
import static jp.jalvedor.android.station.StationContentFragmentTest.open;
import static jp.jalvedor.android.station.StationContentFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StopFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /** Central's page (the first run puts the map there), then the stop button of its first line row: the Red Line for Harbor. */
    private static MainActivity redLineStops() {
        MainActivity activity = installed();
        StationInfoFragment info = open(activity, 480, 400).infoFragment;
        // Row 0 is built afresh from the adapter rather than read from the list's children, so the
        // stop button exists even before the list has laid out.
        info.trainListView.getAdapter().getView(0, null, info.trainListView)
                .findViewById(R.id.st_info_line_train_list_bt_stop).performClick();
        // The click only queues the load and the fragment change; settling lets StopFragment
        // replace the station page before the activity is returned.
        Screen.settle(activity);
        return activity;
    }

    @Test
    @Config(qualifiers = "land") // a screen too low for all the Red Line's stops
    public void stopButtonListsTheLinesStopsFromTheStationWithTheirConnectingLines() {
        MainActivity activity = redLineStops();
        StopFragment red = activity.getStopFragment();
        assertEquals("Stops", activity.getSupportActionBar().getTitle());
        assertTrue(texts(red.getView()).startsWith("R|Red Line|R03|Central|R04|Dunmore|"));
        // A single child in listContainer is the loaded state; the retry test checks that its
        // retry view is gone after reloading.
        assertEquals(1, red.listContainer.getChildCount());
        // Central is group 2, and the list opens scrolled to it with R01 and R02 above the top,
        // which is why the visible texts begin at R03.
        assertEquals(2, red.stopListView.getFirstVisiblePosition());

        // Central's connecting line: the Blue Line, listed around Central
        red.stopListView.getChildAt(0).findViewById(R.id.stop_list_indicator).performClick();
        Screen.settle(activity);
        ExpandableListView list = red.stopListView;
        // The flat position of Central's first child minus the first visible position gives its
        // index among the on-screen children; e.g. flat position 3 with first visible 2 gives
        // child 1.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)) - list.getFirstVisiblePosition();
        // performItemClick takes the flat position, so the first visible position is added back to
        // the child index.
        list.performItemClick(list.getChildAt(child), child + list.getFirstVisiblePosition(), 0);
        Screen.settle(activity);
        StopFragment blue = activity.getStopFragment();
        assertTrue(texts(blue.getView()).startsWith("B|Blue Line|B01|Ironbridge|B02|Central|B03|Juniper|B04|Kingsway|"));

        // a right swipe goes back
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 50 and lifts 200 ms later at x 250 with only 10 px of vertical
        // drift, which makes a rightward swipe.
        blue.stopListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        blue.stopListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 250, 110, 0));
        Screen.settle(activity);
        // The fragment now shown is the earlier red-line fragment itself, not a rebuilt one.
        assertEquals(red, activity.getStopFragment());

        // a stop moves the map to its station
        list = red.stopListView;
        // Child 1 is the row just below Central, Dunmore's. Clicking it closes the stop list and
        // returns to the map, titled with the map's name.
        list.performItemClick(list.getChildAt(1), list.getFirstVisiblePosition() + 1, 0);
        Screen.settle(activity);
        assertNull(activity.getStopFragment());
        assertEquals("Xanadia [West]", activity.getSupportActionBar().getTitle());
        assertTrue(Screen.texts(activity).contains("Dunmore"));
    }

    @Test
    public void failedStopLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        MainActivity activity = installed();
        StationInfoFragment info = open(activity, 480, 400).infoFragment;
        // Stopping the backend before the click makes the stop load fail; the finally block
        // restarts it even if the click throws.
        BackendServer.stop();
        try {
            info.trainListView.getAdapter().getView(0, null, info.trainListView)
                    .findViewById(R.id.st_info_line_train_list_bt_stop).performClick();
            Screen.settle(activity);
        } finally {
            BackendServer.start();
        }
        StopFragment stops = activity.getStopFragment();
        assertEquals(View.VISIBLE, stops.retryButton.getVisibility());
        stops.retryButton.performClick();
        Screen.settle(activity);
        // After the retry the retry view is gone from the container, and the reloaded list holds
        // eight stations.
        assertNull(stops.listContainer.findViewById(R.id.not_found_retry));
        assertEquals(8, stops.stationList.size());
    }
}
