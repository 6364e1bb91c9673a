/*
 * Tests of the station page opened from the map, with static helpers that the tab tests reuse.
 * tapMap sends a down and an up touch at a point in map source coordinates, tapCard clicks the
 * station handle card, and page looks up the content fragment by its tag. texts flattens the shown
 * texts of a view tree and titles lists the marker titles. Most tests install at one location to
 * get the West map, open a station by its source coordinates, and check tabs, titles, lists and
 * back navigation. Tests that stop the backend restart it in a finally block so that later tests
 * still reach it.
 */
package jp.jalvedor.android.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.surface.SurfaceImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationContentFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /** Taps the station at (x,y) of the map shown, then its card; returns the page opened. */
    public static StationContentFragment open(MainActivity activity, float x, float y) {
        // The order matters: the map tap must first show the card that tapCard clicks, and the
        // page exists only after the card is tapped.
        tapMap(activity, x, y);
        tapCard(activity);
        return page(activity);
    }

    public static void tapMap(MainActivity activity, float x, float y) {
        SurfaceImageView view = activity.getSurfaceFragment().surfaceImageView;
        // Converts a point in the map image's source coordinates to view coordinates, so the tap
        // lands on the same station whatever the zoom or scroll.
        PointF p = view.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        // A down and then an up at the same point 200 ms later, with no move between them, makes a
        // tap. Both events carry the same down time t.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, p.x, p.y, 0));
        Screen.settle(activity);
    }

    public static void tapCard(MainActivity activity) {
        ((StationHandleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fr_station_handle_tag))).handleView.performClick();
        Screen.settle(activity);
    }

    public static StationContentFragment page(MainActivity activity) {
        // Returns null when no content page is shown, and the back-navigation test relies on that.
        return (StationContentFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.fr_station_content_tag));
    }

    public static void tab(MainActivity activity, int index) {
        // Tabs are selected by index, taken from the page's own fields, because which tabs exist
        // depends on the station.
        page(activity).tabLayout.getTabAt(index).select();
        Screen.settle(activity);
    }

    public static void click(ListView list, int position) {
        // The item click passes a freshly built view for the position. The list's context is cast
        // to MainActivity for the settle, so the list must belong to one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Screen.settle((MainActivity) list.getContext());
    }

    /** The texts shown in view, scrolled out of sight or not. */
    public static String texts(View view) {
        // A view that is not shown adds nothing, and neither do its children. A shown TextView
        // with text adds that text and a bar, and children are then walked depth first. For
        // example, a shown layout holding texts A and B yields A|B|.
        if (!view.isShown()) {
            return "";
        }
        StringBuilder b = new StringBuilder(view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    public static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        // Titles keep the order in which the map returns its markers, which the preview assertion
        // compares as one string.
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The first run puts the West map on Central (480,400): Red and Blue lines, 3 photos, a museum and a noodle house. */
    public static MainActivity installed() {
        return Screen.install(Screen.location(30.02, 150.096));
    }

    @Test
    public void cardOpensThePageWithTheCountrysTabsAndBackReturnsToTheMap() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        // Central has five tabs, and selecting the weather tab changes the title to the weather
        // form of the station name.
        assertEquals(5, page.tabLayout.getTabCount());
        assertEquals("Central Station", title(activity));
        tab(activity, page.weatherTabIndex);
        assertEquals("Weather @Central Station", title(activity));

        activity.onBackPressed();
        Screen.settle(activity);
        // Back removes the content fragment, so page returns null, and the map title comes back.
        assertNull(page(activity));
        assertEquals("Xanadia [West]", title(activity));
        // a bus stop has no timetable tab
        assertEquals(-1, open(activity, 900, 620).timetableTabIndex);
    }

    @Test
    public void infoTabListsLinesByKindLoadsMoreAndOpensTheNextStation() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        StationInfoFragment info = page.infoFragment;
        assertTrue(texts(info.getView()).contains("Rail lines|R03|R|Red Line|for Harbor|R04|Dunmore|Stops|"));
        // The train list starts with three entries. Load more adds the fourth and then hides
        // itself because nothing more remains.
        assertEquals(3, info.trainList.size());
        info.trainLoadMore.performClick();
        Screen.settle(activity);
        assertEquals(4, info.trainList.size());
        assertEquals(View.GONE, info.trainLoadMore.getVisibility());
        assertTrue(texts(info.getView()).contains("Blue Line|for Ironbridge|B01|Ironbridge|"));
        // the map preview and the spot list by type
        assertEquals("[Central, Dunmore, Brookside, Juniper, Central Museum, Central Noodle House]", titles(info.googleMap).toString());
        assertTrue(texts(info.getView()).contains("Sightseeing|Central Museum|Sightseeing|Food|Central Noodle House|Food|"));

        // the station's marker shows the photo thumbnail, which leads to the photos
        assertTrue(info.googleMap.getMarkers().get(0).isInfoWindowShown());
        // Calls the info window click listener by hand, which must switch the pager to the photo
        // tab.
        info.googleMap.getOnInfoWindowClickListener().onInfoWindowClick(info.googleMap.getMarkers().get(0));
        assertEquals(page.photoTabIndex, page.viewPager.getCurrentItem());

        // Tapping the first train row opens Dunmore. Going back afterwards must leave the X and Y
        // preferences at 650 and 430.
        click(info.trainListView, 0);
        assertEquals("Dunmore Station", title(activity));
        activity.onBackPressed();
        Screen.settle(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(650, prefs.getInt("X", 0));
        assertEquals(430, prefs.getInt("Y", 0));
    }

    @Test
    public void otherStationOfTheGroupOpensItsPage() {
        // Harbor (650,450 on the East map) has a bus stop of its own at (650,520)
        MainActivity activity = Screen.install(Screen.location(30.01, 150.33));
        StationInfoFragment info = open(activity, 650, 450).infoFragment;
        // The first row of Harbor's other-bus list opens that stop's page, which is identified by
        // its station_cd argument.
        click(info.busOtherListView, 0);
        assertEquals("910013", page(activity).getArguments().getString("station_cd"));
        assertTrue(texts(page(activity).infoFragment.getView()).contains("Bus 10"));
    }

    @Test
    public void failedLineLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        MainActivity activity = installed();
        tapMap(activity, 480, 400);
        // The backend is down only while the card is tapped, so the line load fails. The finally
        // block restarts the backend even if the tap throws.
        BackendServer.stop();
        StationInfoFragment info;
        try {
            tapCard(activity);
            info = page(activity).infoFragment;
        } finally {
            BackendServer.start();
        }
        assertEquals(View.VISIBLE, info.retryButton.getVisibility());
        info.retryButton.performClick();
        Screen.settle(activity);
        // After a retry, the retry view is gone from bodyOuter and the three trains are listed.
        assertNull(info.bodyOuter.findViewById(R.id.not_found_retry));
        assertEquals(3, info.trainList.size());
    }

    @Test
    public void spotRowOpensTheMapOnItAndItsCardOpensItsPage() {
        // Ashford Castle lies farther from Ashford than the station search reaches at the spot's zoom
        MainActivity activity = installed();
        StationInfoFragment info = open(activity, 150, 420).infoFragment;
        // Ashford's first spot row opens the map on that spot and titles it Xanadia [Map], and the
        // spot's card then opens the spot's own page.
        click(info.spotListView, 0);
        assertEquals("Xanadia [Map]", title(activity));
        assertTrue(Screen.texts(activity).contains("Ashford Castle"));

        tapCard(activity);
        assertEquals("Ashford Castle", title(activity));
        assertTrue(texts(page(activity).getView()).contains("Admission\n\nFree\n\n|Source: Xanadia Tourist Board|"));
    }

    /** The user leaves the app and comes back to the page. */
    private static void leaveAndReturn(MainActivity activity) {
        // Calls pause, stop, restart, start and resume in the order Android uses when the user
        // leaves the app and comes back, then settles.
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        app.callActivityOnPause(activity);
        app.callActivityOnStop(activity);
        app.callActivityOnRestart(activity);
        app.callActivityOnStart(activity);
        app.callActivityOnResume(activity);
        Screen.settle(activity);
    }

    @Test
    public void returningToThePageShowsEachSpotListOnceAndKindsWithoutAColourGetTheirLists() {
        MainActivity activity = installed();
        StationInfoFragment info = open(activity, 480, 400).infoFragment;
        // Comparing bodyOuter's child count before and after the return shows that resuming added
        // no duplicate sections.
        int sections = info.bodyOuter.getChildCount();
        leaveAndReturn(activity);
        assertEquals(sections, info.bodyOuter.getChildCount());

        // spots of a kind with no colour of its own, and of no kind
        HashMap<String, String> shop = new HashMap<String, String>(info.spotList.get(0));
        shop.put("spot_kind", "31");
        shop.put("spot_type_name", "Shopping");
        HashMap<String, String> other = new HashMap<String, String>(shop);
        other.put("spot_kind", "");
        other.put("spot_type_name", "Other");
        info.setStationInfoSpotList(new ArrayList<HashMap<String, String>>(Arrays.asList(shop, other)));
        Screen.settle(activity);
        assertTrue(texts(info.getView()).endsWith("Shopping|Central Noodle House|Food|Other|Central Noodle House|Food|"));
    }

    @Test
    public void spotWithoutAKindOpensItsPageWhichShowsItsInfoOnceOnReturn() {
        MainActivity activity = installed();
        click(open(activity, 150, 420).infoFragment.spotListView, 0);
        tapCard(activity);
        // Copies the spot page's arguments with an empty spot_kind, goes back, and reopens the
        // page from the copy through openStationContent.
        Bundle args = new Bundle(page(activity).getArguments());
        args.putString("spot_kind", "");
        activity.onBackPressed();
        Screen.settle(activity);
        activity.openStationContent(args);
        Screen.settle(activity);
        assertEquals("Ashford Castle", title(activity));
        StationInfoFragment info = page(activity).infoFragment;
        int sections = info.bodyOuter.getChildCount();
        leaveAndReturn(activity);
        assertEquals(sections, info.bodyOuter.getChildCount());
    }
}
