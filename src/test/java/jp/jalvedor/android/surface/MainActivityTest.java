/*
 * Robolectric tests of the main activity's top-level flows: the first-run install screen, the
 * drawer with its maps and badges, update checks and downloads, reset, and the order in which back
 * presses act. Most tests start the backend and install through Screen.install with a location,
 * and the titles asserted show which country that location yields. State passes between activity
 * instances only through default shared preferences and the map files on disk, so several tests
 * build a fresh activity to stand for the next app start. Those same preferences and files are
 * what the tests read to check what a drawer choice, download or reset did.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import java.util.Arrays;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunShowsInstallScreen() {
        // setup drives the activity through create, start and resume, and idling the main looper
        // runs its posted work so the install fragment is attached. No backend is started here, so
        // only the first-run screen is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getInstallFragment());
        assertEquals(activity.getString(R.string.app_name_short), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.mes_installing),
                ((TextView) activity.findViewById(R.id.install_mes)).getText().toString());
    }

    @Test
    public void drawerListsTheCountrysMapsAndChoosingOneShowsIt() throws Exception {
        BackendServer.start();
        // The titles asserted below show that installing at this location gives the Xanadia maps.
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        // The home item of the action bar opens the navigation drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.settle(activity);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(Screen.texts(activity).containsAll(Arrays.asList("Xanadia", "West", "East", "Language")));
        Screen.drawerItem(activity, "East");
        // Choosing East stores the map's number under "FC", which the test expects to be 91002,
        // and retitles the action bar to country and map.
        assertEquals(91002, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0));
        assertEquals("Xanadia [East]", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void updateCheckMarksNewerMapsWithABadgeAndTheyDownloadWhenAsked() throws Exception {
        BackendServer.start();
        Screen.install(Screen.location(30.02, 150.096));
        // Version 3 of map 91001 is published after installation, so the installed copy is older;
        // the file checked below shows 91001 is the West map.
        BackendServer.publish(91001, 3);
        // the next start checks for updates once the map is shown
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.settle(activity);
        // The "1" next to West is its update badge.
        assertTrue(Screen.texts(activity).containsAll(Arrays.asList("West", "1")));
        Screen.drawerItem(activity, "West");
        // After choosing West, version 3 is stored under "FV", only version 3's file remains on
        // disk, and the "DOWNLOADS" list is empty again.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FV", 0));
        assertEquals(Arrays.asList("91001en_3.png"), Screen.surfaceFiles(activity));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("DOWNLOADS", ""));
        // with the backend down, an update check asked for reports the list failure
        BackendServer.stop();
        Screen.drawerItem(activity, activity.getString(R.string.menu_update));
        BackendServer.start();
        assertEquals(activity.getString(R.string.mes_surface_list_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStartWhoseOnlyMapWaitsForItsUpdateDownloadsAndShowsIt() throws Exception {
        BackendServer.start();
        // This location installs a country titled Xebonia, which has a single map.
        Screen.install(Screen.location(45.04, -29.92));
        BackendServer.publish(92001, 4);
        // One restart is settled and thrown away before the activity under test is built, so the
        // checked start is the second. It shows Xebonia with only version 4's file.
        Screen.settle(Robolectric.buildActivity(MainActivity.class).setup().get());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        assertEquals("Xebonia", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("92001en_4.png"), Screen.surfaceFiles(activity));
    }

    @Test
    public void resetAsksAndYesReturnsToTheFirstRun() throws Exception {
        BackendServer.start();
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(activity, activity.getString(R.string.menu_reset));
        // The negative answer keeps the installed map file.
        Screen.tapDialog(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Screen.surfaceFiles(activity).size());
        Screen.drawerItem(activity, activity.getString(R.string.menu_reset));
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screen.surfaceFiles(activity).isEmpty());
        assertNotNull(activity.getInstallFragment());
        // Reset deletes the map files, shows the install screen again and removes the
        // "agreement_datetime" preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("agreement_datetime"));
    }

    @Test
    public void topicsNewerThanLastSeenShowAsTheDrawerBadge() throws Exception {
        BackendServer.start();
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.settle(activity);
        // The "3" beside the topics entry is the count of topics newer than the last one seen.
        assertTrue(Screen.texts(activity).containsAll(Arrays.asList(activity.getString(R.string.menu_topics), "3")));
        Screen.drawerItem(activity, activity.getString(R.string.menu_topics));
        // surfaceMenu rows are string maps keyed by "code"; opening topics sets the topics row's
        // "update" badge value to "0".
        for (java.util.HashMap<String, String> row : activity.surfaceMenu) {
            if ("topics".equals(row.get("code"))) {
                assertEquals("0", row.get("update"));
            }
        }
    }

    @Test
    public void backClosesTheDrawerThenStepsBackToTheMapThenExitsOnASecondPress() throws Exception {
        BackendServer.start();
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Screen.settle(activity);
        // With the drawer open, the first back press only closes it.
        activity.onBackPressed();
        Screen.settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The country screen opens over the map, and back removes it and restores the map's title.
        Screen.drawerItem(activity, activity.getString(R.string.country));
        activity.onBackPressed();
        Screen.settle(activity);
        assertEquals(null, activity.getCountryFragment());
        assertEquals("Xanadia [West]", activity.getSupportActionBar().getTitle());
        // On the map the first press does not finish the activity, but a second press right after
        // it does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
