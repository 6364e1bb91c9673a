/*
 * Robolectric tests of the country screen, run against a local backend that is started once for
 * the class. One test goes from install through the drawer to picking another country and pressing
 * Done, then checks the stored preference and the toolbar title. The other drives
 * CommonListAdapter directly by recycling a radio row's view for a disclosure row. The static
 * helpers choose and doneEnabled are also called from the language and upgrade tests, so those
 * callers depend on their signatures.
 */
package jp.jalvedor.android.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryFragmentTest {

    /**
     * Runs once before any test in the class, because every flow here loads its data from the
     * backend, and the tests assume it stays up.
     */
    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    // Taps the row showing label
    public static void choose(MainActivity activity, int listId, String label) {
        // Only rows currently attached as children are searched, so a label scrolled out of view
        // is never tapped, and every matching row is clicked, not only the first.
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.common_list_body_label);
            if (text != null && text.getText().toString().equals(label)) {
                row.performClick();
            }
        }
        // The settle runs once after the loop, even when no row matched, so callers always assert
        // on a settled screen.
        Screen.settle(activity);
    }

    /**
     * The chained calls throw a NullPointerException if the toolbar or the Done item is absent, so
     * call this only while a screen with that menu is shown.
     */
    public static boolean doneEnabled(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_done).isEnabled();
    }

    @Test
    public void choosingAnotherCountryAndDoneShowsItsDefaultMap() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(activity, activity.getString(R.string.country));
        // a free user in the install period gets that header; the installed country stays chosen, Done off
        assertEquals(activity.getString(R.string.country_title_4),
                ((TextView) activity.findViewById(R.id.country_title)).getText().toString());
        // Done starts disabled while the installed country is still selected, and choosing a
        // different one enables it.
        assertFalse(doneEnabled(activity));
        choose(activity, R.id.country_list, "Xebonia");
        assertTrue(doneEnabled(activity));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Screen.settle(activity);
        // The default 0 is what getInt returns if FC was never written, so this check also shows
        // that Done stored the choice.
        assertEquals(92001, PreferenceManager.getDefaultSharedPreferences(activity).getInt("FC", 0));
        assertEquals("Xebonia", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aRadioRowReusedForAnotherRowNoLongerSelectsOnTap() {
        // The adapter is built with only the application context so that row recycling can be
        // checked on its own: row 0 is a radio row and row 1 a disclosure row.
        CommonListAdapter adapter = new CommonListAdapter(RuntimeEnvironment.getApplication(), "country");
        for (String type : new String[] { "radio", "disclosure" }) {
            HashMap<String, String> row = new HashMap<>();
            row.put("type", type);
            row.put("label", type);
            adapter.appendItem(row);
        }
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Passing row 0's view as the convertView for row 1 makes the adapter reuse it, and a
        // click on the reused view must leave the selected index at -1.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list).performClick();
        assertEquals(-1, adapter.getSelectedIndex());
    }
}
