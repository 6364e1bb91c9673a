/*
 * Covers the first run from the terms dialog through the country screen to the map, with the
 * backend server started once for the class: the located country is chosen, a run left after the
 * terms resumes there, a list load paused midway is made again on resume, missing location leads
 * to the plain country list, and list failures clear the loading dialog or offer a retry.
 */
package jp.jalvedor.android.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.surface.SurfaceFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallFragmentTest {

    /**
     * Tests that stop the server start it again in finally, so the next test in the class still
     * finds it running.
     */
    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Test
    public void firstRunInstallsTheLocatedCountryAndShowsItsMap() {
        MainActivity activity = Screen.launch(Screen.location(30.02, 150.096));
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        // -1 is the default for no agreement; a positive value shows that the tap stored one.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getInt("agreement_datetime", -1) > 0);
        // The country screen lists both countries with the located one chosen
        assertTrue(Screen.texts(activity).contains("Xebonia"));
        // "XA" is the code of the country that holds the fixed location.
        assertEquals("XA", activity.getCountryFragment().countryCd);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Screen.settle(activity);

        SurfaceFragment surface = activity.getSurfaceFragment();
        // After Done the map image is ready and centred at 480,400, under the title of the located
        // country's map.
        assertTrue(surface.surfaceImageView.isReady());
        assertEquals("Xanadia [West]", activity.getSupportActionBar().getTitle());
        assertEquals(480, (int) surface.surfaceImageView.getCenter().x);
        assertEquals(400, (int) surface.surfaceImageView.getCenter().y);
    }

    @Test
    public void aFirstRunLeftAfterTheTermsGoesOnAtTheNextStart() {
        // The first launch ends right after the terms; the second must open straight on the
        // country screen with XA already chosen.
        Screen.tapDialog(Screen.launch(Screen.location(30.02, 150.096)), DialogInterface.BUTTON_POSITIVE);
        MainActivity activity = Screen.launch(Screen.location(30.02, 150.096));
        assertEquals("XA", activity.getCountryFragment().countryCd);
    }

    @Test
    public void aFirstRunPausedWhileTheListLoadsLoadsItAgainOnResume() throws Exception {
        // Granted by hand because this test builds the activity itself instead of using
        // Screen.launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The server is down while the list loads, so its request is still waiting at the pause
        BackendServer.stop();
        ActivityController<MainActivity> controller;
        try {
            // Paused right after setup, while the request to the stopped server is still open.
            controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        } finally {
            // Restarted in finally so that even a failed setup leaves the server up for later
            // tests.
            BackendServer.start();
        }
        Screen.settle(controller.resume().get());
        // A dialog showing after resume shows that the list load was started again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutLocationContinueLeadsToTheCountryList() {
        MainActivity activity = Screen.launch(null);
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        // With no fix the install screen shows the no-location message instead of a chosen
        // country.
        assertTrue(Screen.texts(activity).contains(activity.getString(R.string.mes_no_location)));
        ((android.widget.Button) activity.findViewById(R.id.bt_install_continue)).performClick();
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("Xanadia"));
        // No country_cd argument means the list opens with no country chosen in advance.
        assertNull(activity.getCountryFragment().getArguments().getString("country_cd"));
    }

    @Test
    public void aSurfaceListTimeoutTakesTheLoadingDialogAway() {
        MainActivity activity = Screen.launch(null);
        Screen.tapDialog(activity, DialogInterface.BUTTON_POSITIVE);
        InstallFragment install = activity.getInstallFragment();
        // openCountryList shows the loading dialog, then its timer reports the failure
        install.loadingDialogListener.setLoadingDialogVisible(true);
        Screen.settle(activity);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading")).getDialog().isShowing());
        // Reports the same failure the timer would, which must remove the "loading" fragment.
        install.showSurfaceListError(activity.getString(R.string.mes_surface_list_failure));
        Screen.settle(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
    }

    @Test
    public void withTheServerDownTheListFailsWithRetry() throws Exception {
        BackendServer.stop();
        try {
            MainActivity activity = Screen.launch(null);
            // With the server down the first list load fails and the screen shows the failure
            // message with its retry button.
            assertTrue(Screen.texts(activity).contains(activity.getString(R.string.mes_load_list_failure)));
            BackendServer.start();
            ((android.widget.Button) activity.findViewById(R.id.bt_install_retry)).performClick();
            Screen.settle(activity);
            // The retry, now against a running server, shows a dialog again.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            BackendServer.start();
        }
    }
}
