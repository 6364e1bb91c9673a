/*
 * Drives MainActivity's search field against the local BackendServer. It checks the station list
 * the field shows, that a reply to an earlier query is not shown over a later one, that an empty
 * query closes the search, and that choosing a result pins the station and collapses the field.
 */
package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import jp.jalvedor.android.Screen;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /**
     * start() returns at once when the server already listens, so both test classes may call it.
     */
    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    @Test
    public void searchFieldListsMatchingStationsAndATapMovesTheMapToOne() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        activity.searchView.setIconified(false);
        activity.searchView.setQuery("or", false);
        Screen.settle(activity);
        List<String> texts = Screen.texts(activity);
        assertTrue(texts.containsAll(Arrays.asList("Ashford", "Dunmore", "Harbor")));
        // Northfield also contains "or", so this checks that the list is narrowed beyond a name
        // match, as the server's name search does by country code.
        assertFalse(texts.contains("Northfield"));

        // the reply to "or" comes while the field holds "orz": only the one to "orz" is shown
        activity.searchView.setQuery("or", false);
        activity.searchView.setQuery("orz", false);
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("No results."));
        assertFalse(Screen.texts(activity).contains("Ashford"));
        // an empty field closes the search
        activity.searchView.setQuery("", false);
        Screen.settle(activity);
        assertNull(activity.getSearchFragment());

        activity.searchView.setQuery("dun", false);
        Screen.settle(activity);
        activity.getSearchFragment().stationListView.performItemClick(null, 0, 0);
        Screen.settle(activity);
        // The pin is kept in surface-image pixels (the station's posx and posy from the server),
        // not in view coordinates.
        assertEquals(new PointF(650, 430), activity.getSurfaceFragment().surfaceImageView.pin);
        assertTrue(Screen.texts(activity).contains("Dunmore"));
        assertNull(activity.getSearchFragment());
        assertTrue(activity.searchView.isIconified());
    }
}
