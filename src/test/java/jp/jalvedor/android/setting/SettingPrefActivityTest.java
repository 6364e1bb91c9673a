/*
 * Runs the settings screen the way the main activity starts it. The drawer's settings entry starts
 * an activity for a result, and that intent is replayed into a Robolectric-built
 * SettingPrefActivity. The test checks preference summaries and a live summary update. It then
 * checks that clearing maps finishes with RESULT_OK and empties the surface files, and that once
 * the result is handed back the main activity shows the install fragment and has no FILES
 * preference.
 */
package jp.jalvedor.android.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingPrefActivityTest {

    @Test
    public void settingsShowTheirChoicesAndClearReturnsToTheFirstRun() throws Exception {
        // Unlike the other test classes, this one starts the backend inside its single test,
        // before installing.
        BackendServer.start();
        MainActivity main = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(main, main.getString(R.string.menu_setting));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Building from the captured intent gives the settings activity whatever extras the main
        // activity passed.
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class, started.intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout_container);
        assertEquals(main.getString(R.string.menu_setting), settings.getSupportActionBar().getTitle());
        assertEquals("Fahrenheit", fragment.findPreference("unit_temp").getSummary());
        assertEquals(main.getString(R.string.bt_no), fragment.findPreference("download_auto").getSummary());
        assertEquals(main.getString(R.string.bt_yes), fragment.findPreference("ext_app_twitter").getSummary());
        assertEquals(main.getString(R.string.bt_no), fragment.findPreference("route_start").getSummary());
        ((ListPreference) fragment.findPreference("unit_temp")).setValue("C");
        assertEquals("Celsius", fragment.findPreference("unit_temp").getSummary());

        Preference clear = fragment.findPreference("clearSurface");
        // Calls the clear preference's click listener directly, then confirms its alert with the
        // positive button.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle(settings);
        // The settings activity finishes itself with RESULT_OK, and the surface files are already
        // gone before the main activity receives the result.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(Screen.surfaceFiles(main).isEmpty());

        // Delivers the settings result to the main activity as an activity result, using the
        // original request intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        Screen.settle(main);
        assertNotNull(main.getInstallFragment());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("FILES"));
    }
}
