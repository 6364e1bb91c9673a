/*
 * One Robolectric test makes the android-rate dialog show at launch by writing the library's own
 * preference file, then presses the negative button and checks that the library recorded not to
 * show it again. The library's singleton is cleared first, and the preferences are written before
 * the activity is built, because the conditions are read when the activity starts.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.jalvedor.android.Screen;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Test
    public void theRateDialogAppearsOnceItsConditionsAreMetAndItsButtonsAreHeard() {
        // android-rate keeps its first context for the process: start it afresh as the app would
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // installed eleven days ago and launched ten times: android-rate's default conditions
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 11 * 24 * 3600 * 1000L)
                .putInt("android_rate_launch_times", 10).commit();
        // The install date written above lies 11 × 24 × 3600 × 1000 = 950,400,000 ms back. The
        // product becomes long only at the final 1000L; 950,400 still fits an int.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.settle(activity);
        // getBoolean defaults to true, so the assertion fails unless the negative button actually
        // wrote false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .getBoolean("android_rate_is_agree_show_dialog", true));
    }
}
