/*
 * Robolectric tests of route building. Stations are added by tapping them on the map and pressing
 * their card's route button, the current location can add its nearest station, rows are reordered
 * by a long-press drag and removed by a swipe, and the time, option and result buttons work
 * through their dialogs. The route is kept in default shared preferences as ordered "number|name#"
 * entries, so most assertions read "ROUTE" directly; "910003|Central#910002|Brookside#" lists
 * Central before Brookside. The backend is started once for the class, and the result test also
 * fetches the loaded results page from it over HTTP.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Scanner;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.route.RouteSearchFragment;
import jp.jalvedor.android.station.StationHandleFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteSearchFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /** Taps the station at (x, y) of the map and the route button of its card. */
    private static StationHandleFragment addFromCard(MainActivity activity, float x, float y) {
        // Map source coordinates are converted to view coordinates so the tap lands on the same
        // station at any zoom or scroll.
        PointF p = activity.getSurfaceFragment().surfaceImageView.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        activity.getSurfaceFragment().surfaceImageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // Down and up 100 ms apart at the same point make a tap rather than a long press.
        activity.getSurfaceFragment().surfaceImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y, 0));
        Screen.settle(activity);
        // The card is found by its tag string after settling, once the tap has attached it.
        StationHandleFragment handle = (StationHandleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fr_station_handle_tag));
        handle.routeFab.performClick();
        Screen.settle(activity);
        return handle;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        Screen.settle(activity);
    }

    private static void locate(MainActivity activity, double lat, double lon) {
        // Only the GPS provider's last known fix is set, so each test calls this before the action
        // that reads the location.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, Screen.location(lat, lon));
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Moves a finger on row i of the list by (dx, dy): after a long press it drags the row, else it swipes it. */
    private static void drag(MainActivity activity, RecyclerView list, int i, float dx, float dy, boolean longPress) {
        View row = list.getChildAt(i);
        // The finger starts at the row's centre, taken from its position and size inside the list.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 800 ms before moving makes a long press, which starts a drag; 20 ms makes
        // the move a swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 800 : 20));
        // Steps 1 to 10 move a tenth of (dx, dy) each and step 11 lifts at the end point, since
        // Math.min keeps k at 10; with dx 1000 the moves go to x+100, x+200 … x+1000 and the up is
        // at x+1000.
        for (int k = 1; k <= 11; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, k <= 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + dx * Math.min(k, 10) / 10, y + dy * Math.min(k, 10) / 10, 0));
            // Idling 20 ms between events lets the looper run the timers and animations that the
            // touch handling posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Screen.settle(activity);
    }

    @Test
    public void routeListTakesCardStationsAndLocationsReordersAndMovesTheMap() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        // The station at source point (300, 380) is Brookside, the first entry in the route.
        StationHandleFragment handle = addFromCard(activity, 300, 380);
        assertEquals("910002|Brookside#", prefs(activity).getString("ROUTE", ""));
        // The card's route button is hidden once its station is in the route.
        assertEquals(View.INVISIBLE, handle.routeFab.getVisibility());
        // The first route asks where it starts.
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.pref_route_start)));
        // yes: the route starts at the station nearest to the current location
        click(activity, R.id.bt_route_start_yes);
        assertEquals("Y", prefs(activity).getString("route_start", ""));
        assertEquals("910003|Central#910002|Brookside#", prefs(activity).getString("ROUTE", ""));

        RouteSearchFragment panel = activity.getRouteSearchFragment();
        // No station is near (0, 0), so a toast shows and the route is unchanged.
        locate(activity, 0, 0);
        panel.currentButton.performClick();
        Screen.settle(activity);
        assertEquals(activity.getString(R.string.mes_no_surface_current_location), ShadowToast.getTextOfLatestToast());
        assertEquals("910003|Central#910002|Brookside#", prefs(activity).getString("ROUTE", ""));
        // A fix near Ashford appends Ashford at the end.
        locate(activity, 30.016, 150.03);
        panel.currentButton.performClick();
        Screen.settle(activity);
        assertEquals("910003|Central#910002|Brookside#910001|Ashford#", prefs(activity).getString("ROUTE", ""));
        // the nearest station already listed is not added twice
        panel.currentButton.performClick();
        Screen.settle(activity);
        assertEquals("910003|Central#910002|Brookside#910001|Ashford#", prefs(activity).getString("ROUTE", ""));

        // Row 0 is long-pressed and dragged down by the gap between the rows plus 2 px, which
        // moves Central below Brookside. Row 1, now Central, is then swiped 1000 px right and
        // removed, leaving Brookside then Ashford.
        drag(activity, panel.routeList, 0, 0, panel.routeList.getChildAt(1).getY() - panel.routeList.getChildAt(0).getY() + 2, true);
        drag(activity, panel.routeList, 1, 1000, 0, false);
        assertEquals("910002|Brookside#910001|Ashford#", prefs(activity).getString("ROUTE", ""));
        // Tapping Ashford's row puts the map pin at Ashford's source point (150, 420) and shows
        // its name.
        panel.routeList.getChildAt(1).performClick();
        Screen.settle(activity);
        assertEquals(new PointF(150, 420), activity.getSurfaceFragment().surfaceImageView.pin);
        assertTrue(Screen.texts(activity).contains("Ashford"));

        // Clearing empties "ROUTE" and removes the panel.
        panel.clearButton.performClick();
        Screen.settle(activity);
        assertEquals("", prefs(activity).getString("ROUTE", ""));
        assertNull(activity.getRouteSearchFragment());
        // the sheet asked once: the next route starts at the current location without asking
        addFromCard(activity, 650, 430);
        assertFalse(Screen.texts(activity).contains(activity.getString(R.string.pref_route_start)));
        assertEquals("910001|Ashford#910004|Dunmore#", prefs(activity).getString("ROUTE", ""));
    }

    @Test
    public void timeAndOptionDialogsSetWhatThePanelShowsAndKeepIt() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        addFromCard(activity, 300, 380);
        // Answering no keeps the route to the card's station alone.
        click(activity, R.id.bt_route_start_no);
        click(activity, R.id.route_time_bt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TabLayout) dialog.findViewById(R.id.route_time_tab)).getTabAt(1).select();
        ((Spinner) dialog.findViewById(R.id.route_time_date)).setSelection(2);
        ((TimePicker) dialog.findViewById(R.id.route_time_time)).setHour(9);
        ((TimePicker) dialog.findViewById(R.id.route_time_time)).setMinute(30);
        // Tab 1 and date entry 2 come out as "arrival" and tomorrow's date, as the expected string
        // below shows.
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        // The three preferences are joined so that one assertion checks type, date and time
        // together; tomorrow is now plus 86,400,000 ms, formatted like ROUTE_DATE.
        String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("arrival" + tomorrow + "0930", prefs(activity).getString("ROUTE_TYPE", "")
                + prefs(activity).getString("ROUTE_DATE", "") + prefs(activity).getString("ROUTE_TIME", ""));
        String shown = ((Button) activity.findViewById(R.id.route_time_bt)).getText().toString();
        // The button text is passed as the message, so a failure shows what was displayed.
        assertTrue(shown, shown.startsWith("Arr.") && shown.contains("9:30"));

        click(activity, R.id.route_time_bt);
        // "Now" sets the type back to "departure" with an empty date and time, which is why the
        // joined string is just "departure".
        ShadowDialog.getLatestDialog().findViewById(R.id.route_time_now).performClick();
        Screen.settle(activity);
        assertEquals("departure", prefs(activity).getString("ROUTE_TYPE", "") + prefs(activity).getString("ROUTE_DATE", "")
                + prefs(activity).getString("ROUTE_TIME", ""));
        assertEquals("Now", ((Button) activity.findViewById(R.id.route_time_bt)).getText().toString());

        click(activity, R.id.route_option_bt);
        dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.route_sort)).setSelection(2);
        ((CheckBox) dialog.findViewById(R.id.route_option_ex_highway)).setChecked(true);
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        // Sort entry 2 is stored as "transfer", and the highway checkbox adds "ex_highway#" to the
        // options.
        assertEquals("transfer", prefs(activity).getString("ROUTE_SORT_EKISPERT", ""));
        assertEquals("ex_highway#", prefs(activity).getString("ROUTE_OPTION_EKISPERT", ""));
        // Once an option is set, the option button carries a drawable at its left.
        assertNotNull(((Button) activity.findViewById(R.id.route_option_bt)).getCompoundDrawables()[0]);
    }

    @Test
    public void resultButtonShowsTheRouteFoundOrNoResults() throws Exception {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        addFromCard(activity, 300, 380);
        click(activity, R.id.bt_route_start_no);
        // The three stations become the from, via and to of the search: 910002 first, 910004 in
        // the middle and 910012 last in the URL checked below.
        addFromCard(activity, 650, 430);
        addFromCard(activity, 900, 620);
        assertEquals(View.VISIBLE, activity.getRouteSearchFragment().routeResultButton.getVisibility());
        click(activity, R.id.route_result);
        // the route panel and the station card stay over the map only
        assertEquals(View.GONE, activity.findViewById(R.id.layout_route).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_float).getVisibility());
        String url = shadowOf(activity.getRouteResultFragment().webView).getLastLoadedUrl();
        assertTrue(url, url.contains("scf=910002&sct=910012&scv=910004"));
        // The "\A" delimiter makes Scanner return the whole page in one token, fetched from the
        // running backend.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // the via station ends the Red Line leg there, and the way back is a leg of its own
        assertTrue(page, page.contains("Dunmore &ndash; Red Line for Ashford") && page.contains("Blue Line") && page.contains("Bus 10"));

        // Back closes the results and brings the route panel back.
        activity.onBackPressed();
        Screen.settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_route).getVisibility());
        click(activity, R.id.route_option_bt);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.route_option_ex_highway)).setChecked(true);
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        // With the highway option set, the same search finds no route, so a toast shows and no
        // result fragment opens.
        click(activity, R.id.route_result);
        assertEquals(activity.getString(R.string.mes_no_results), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getRouteResultFragment());
    }
}
