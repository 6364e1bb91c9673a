/*
 * Checks the language screen end to end against the local backend. After install, the drawer's
 * language entry lists English. Picking the Japanese row enables Done, and Done stores the choice
 * and retitles the map. It reuses the row-tapping and Done helpers from CountryFragmentTest.
 */
package jp.jalvedor.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Test
    public void choosingAnotherLanguageShowsTheMapInIt() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(activity, activity.getString(R.string.language));
        assertTrue(Screen.texts(activity).contains("English"));
        CountryFragmentTest.choose(activity, R.id.language_list, "日本語");
        assertTrue(CountryFragmentTest.doneEnabled(activity));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Screen.settle(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both lang and lang_a must hold ja; the empty-string default would only come back if a
        // key were left unwritten.
        assertEquals("ja", prefs.getString("lang", ""));
        assertEquals("ja", prefs.getString("lang_a", ""));
        assertEquals("Xanadia [Nishi]", activity.getSupportActionBar().getTitle());
    }
}
