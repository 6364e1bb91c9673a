/*
 * Tests each tab of a station page: photos, weather, the Twitter sign-in sheet and tweet list, and
 * the timetable web view. Pages are installed and opened through StationContentFragmentTest's
 * helpers. State that would leak between tests is reset: the default time zone is saved when the
 * instance is built and restored after each test, and the Twitter session is cleared before each
 * test so every test starts signed out. Failure tests stop the local backend around one step,
 * restart it in finally, and then check that the tab's retry control reloads.
 */
package jp.jalvedor.android.station;

import static jp.jalvedor.android.station.StationContentFragmentTest.installed;
import static jp.jalvedor.android.station.StationContentFragmentTest.open;
import static jp.jalvedor.android.station.StationContentFragmentTest.tab;
import static jp.jalvedor.android.station.StationContentFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;
import backend.BackendServer;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.photo.PhotoPagerFragment;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.twitter.TwitterFragment;
import jp.jalvedor.android.weather.WeatherFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationTabsTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /**
     * Captured when JUnit builds the test instance, which happens before the weather test changes
     * the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void signedOut() {
        // Clearing the active session makes the Twitter tab start at its sign-in sheet in every
        // test.
        Twitter.getSessionManager().clearActiveSession();
    }

    @After
    public void zoneBack() {
        TimeZone.setDefault(zone);
    }

    private static void back(MainActivity activity) {
        activity.onBackPressed();
        Screen.settle(activity);
    }

    private static String text(View view, int id) {
        // Throws if id is absent from view or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void photosTabPagesThePhotosWithTheArrowsOrShowsNotFound() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.photoTabIndex);
        View view = page.photoFragment.getView();
        assertTrue(texts(view).startsWith("Photo 1/3 of Central, Xanadia photo archive|"));
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // each page's image came from load_ex_photo.php: its loading bar is gone
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.loading).getVisibility());
        }
        // Right, right, left from the first page ends on index 1, and one more right then reaches
        // the third photo.
        for (int arrow : new int[] { R.id.photo_pager_arrow_right, R.id.photo_pager_arrow_right, R.id.photo_pager_arrow_left }) {
            view.findViewById(arrow).performClick();
        }
        Screen.settle(activity);
        assertEquals(1, pager.getCurrentItem());
        view.findViewById(R.id.photo_pager_arrow_right).performClick();
        Screen.settle(activity);
        assertTrue(texts(view).startsWith("Photo 3/3 of Central"));

        // Ashford has one photo only
        back(activity);
        page = open(activity, 150, 420);
        tab(activity, page.photoTabIndex);
        assertTrue(texts(page.photoFragment.getView()).startsWith("Photo 1/1 of Ashford"));
        // Brookside has none
        back(activity);
        // Brookside has no photos. Counting children with the not-found id catches a second
        // not-found view added when the activity resumes.
        page = open(activity, 300, 380);
        tab(activity, page.photoTabIndex);
        // shown once, also after the app was left and resumed
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        app.callActivityOnPause(activity);
        app.callActivityOnResume(activity);
        Screen.settle(activity);
        ViewGroup outer = page.photoFragment.outerLayout;
        int notFound = 0;
        for (int i = 0; i < outer.getChildCount(); i++) {
            notFound += outer.getChildAt(i).getId() == R.id.photo_not_found_retry ? 1 : 0;
        }
        assertEquals(1, notFound);
    }

    @Test
    public void failedPhotoLoadShowsNotFoundAndRetryLoadsThePhotos() throws Exception {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        // The backend is down only while the photo tab is selected, so the photo load fails, and
        // the retry button then loads from the restarted server.
        BackendServer.stop();
        try {
            tab(activity, page.photoTabIndex);
        } finally {
            BackendServer.start();
        }
        PhotoPagerFragment photos = page.photoFragment;
        photos.getView().findViewById(R.id.bt_failure_retry).performClick();
        Screen.settle(activity);
        assertTrue(texts(photos.getView()).startsWith("Photo 1/3 of Central"));
    }

    @Test
    public void weatherTabShowsHourlyAndDailyWeatherInTheUnitSet() {
        // the device's clock is set to another zone than the forecast's (Asia/Tokyo)
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        MainActivity activity = installed();
        // The unit is set to C before the page opens, so the first render uses Celsius.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unit_temp", "C").commit();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.weatherTabIndex);
        WeatherFragment weather = page.weatherFragment;
        View view = weather.getView();
        assertEquals("°C", text(view, R.id.weather_t_unit_temp));
        // temp_min of the first forecast row is read as whole kelvin, and the display is expected
        // to cut toward zero after conversion; for 290 K that gives 290 − 273.15 = 16.85, shown as
        // 16.
        int kelvin = Integer.parseInt(weather.weatherData.get(0).get("temp_min"));
        assertEquals(Integer.toString((int) (kelvin - 273.15)), text(view, R.id.weather_t_temp));
        assertEquals(View.VISIBLE, view.findViewById(R.id.weather_h).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.weather_d).getVisibility());
        // A daily cell holds two optionally negative whole degrees, separated by a newline.
        assertTrue(text(view, R.id.weather_d_temp_8).matches("-?\\d+°\n-?\\d+°"));
        // a day's number and weekday are both the forecast zone's
        SimpleDateFormat day = new SimpleDateFormat("d"), weekday = new SimpleDateFormat("E");
        day.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        weekday.setTimeZone(day.getTimeZone());
        List<String> days = new ArrayList<String>();
        for (HashMap<String, String> row : weather.weatherData) {
            // dt is in seconds, hence the factor of 1000. Each row gives a day number and weekday
            // formatted in Tokyo time, and the first daily date cell must match one of them.
            Date date = new Date(Long.parseLong(row.get("dt")) * 1000);
            days.add(String.format("%s%n%s", day.format(date), weekday.format(date)));
        }
        assertTrue(days.contains(text(view, R.id.weather_d_date_1)));

        // in °F the reading is cut to a whole degree after it is converted
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unit_temp", "F").commit();
        weather.displayWeather();
        // In Fahrenheit, 290 K gives 16.85 × 9 / 5 + 32 = 62.33, shown as 62. displayWeather is
        // called directly after the unit preference changes.
        assertEquals(Integer.toString((int) ((kelvin - 273.15) * 9 / 5 + 32)), text(view, R.id.weather_t_temp));
    }

    @Test
    public void failedWeatherLoadShowsItsView() throws Exception {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        BackendServer.stop();
        try {
            tab(activity, page.weatherTabIndex);
        } finally {
            BackendServer.start();
        }
        View view = page.weatherFragment.getView();
        // The failed load leaves the weather_t section gone, and a retry after the restart shows
        // it.
        assertEquals(View.GONE, view.findViewById(R.id.weather_t).getVisibility());
        view.findViewById(R.id.bt_failure_retry).performClick();
        Screen.settle(activity);
        assertEquals(View.VISIBLE, view.findViewById(R.id.weather_t).getVisibility());
    }

    private static BottomSheetBehavior sheet(MainActivity activity) {
        // Reads the bottom sheet behavior of the Twitter sign-in sheet from the activity's view.
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_twitter));
    }

    @Test
    public void twitterTabSignsInListsTheStationsTweetsAndPullReloads() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.twitterTabIndex);
        // Opening the tab while signed out expands the sign-in sheet. After the login button, the
        // query joins the station's two names with OR.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
        activity.findViewById(R.id.bt_twitter_login).performClick();
        Screen.settle(activity);
        TwitterFragment twitter = page.twitterFragment;
        assertEquals("((Central Station) OR (Centraru駅))", twitter.twitterQuery);
        ListView list = (ListView) twitter.getView().findViewById(R.id.twitter_list);
        ListAdapter tweets = list.getAdapter();
        assertEquals(2, tweets.getCount());
        assertTrue(texts(twitter.getView()).contains("Subway service between Central Station and Kingsway Station"));

        // a pull calls the refresh listener once the spinner's animation ends (frames Robolectric doesn't draw)
        twitter.listRefresh.setRefreshing(true);
        // Setting refreshing and then calling onRefresh directly imitates a pull. A new adapter
        // and a stopped spinner show that the reload finished.
        twitter.onRefresh();
        Screen.settle(activity);
        assertNotSame(tweets, list.getAdapter());
        assertEquals(View.VISIBLE, twitter.outerLayout.getVisibility());
        assertFalse(twitter.listRefresh.isRefreshing());

        // a pull whose search fails leaves the list shown, to be pulled again
        SearchTimeline.offline = true;
        try {
            twitter.listRefresh.setRefreshing(true);
            twitter.onRefresh();
            Screen.settle(activity);
        } finally {
            SearchTimeline.offline = false;
        }
        assertTrue(list.isShown());
    }

    @Test
    public void failedStationNameLoadShowsRetryAndRetryListsTheTweets() throws Exception {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.twitterTabIndex);
        // With the backend down during sign-in, the station name load fails, so there is nothing
        // to search. A pull then keeps the retry shown, and the retry lists the tweets.
        BackendServer.stop();
        try {
            activity.findViewById(R.id.bt_twitter_login).performClick();
            Screen.settle(activity);
        } finally {
            BackendServer.start();
        }
        TwitterFragment twitter = page.twitterFragment;
        // a pull before there is anything to search leaves the retry shown
        twitter.listRefresh.setRefreshing(true);
        twitter.onRefresh();
        Screen.settle(activity);
        assertTrue(twitter.retryButton.isShown());
        twitter.retryButton.performClick();
        Screen.settle(activity);
        assertTrue(texts(twitter.getView()).contains("Morning fog over the platforms at Central Station"));
    }

    @Test
    public void closingTheSignInSheetUnsignedTurnsTwitterOff() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.twitterTabIndex);
        // Backing out of the sheet without signing in writes N to ext_app_twitter, and returning
        // to the tab afterwards keeps the sheet hidden.
        back(activity);
        assertEquals("N", PreferenceManager.getDefaultSharedPreferences(activity).getString("ext_app_twitter", ""));
        tab(activity, page.weatherTabIndex);
        tab(activity, page.twitterTabIndex);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity).getState());
    }

    @Test
    public void timetableTabShowsTheStationsTimetablePage() {
        MainActivity activity = installed();
        StationContentFragment page = open(activity, 480, 400);
        tab(activity, page.timetableTabIndex);
        // The last URL the web view loaded must be the backend's timetable page carrying the
        // station code and lc=en.
        assertEquals("http://127.0.0.1:18765/page/timetable?sc=910003&lc=en",
                shadowOf(page.timetableFragment.webView).getLastLoadedUrl());
    }

    @Test
    public void timetableTabOfAStationWithoutServiceShowsNoResults() {
        // Mill End (900,150 on the East map) is served by no line
        MainActivity activity = Screen.install(Screen.location(30.07, 150.38));
        // A station that no line serves gets a no_results view, and the web view is hidden.
        StationContentFragment page = open(activity, 900, 150);
        tab(activity, page.timetableTabIndex);
        assertNotNull(page.timetableFragment.getView().findViewById(R.id.no_results));
        assertEquals(View.GONE, page.timetableFragment.webView.getVisibility());
    }
}
