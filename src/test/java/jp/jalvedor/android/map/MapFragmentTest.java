/*
 * Opens the map screen from the toolbar and from a station page's map preview after install, and
 * checks which station and place markers are shown around the camera, what tapping them opens, and
 * where Back leads.
 */
package jp.jalvedor.android.map;

import static jp.jalvedor.android.station.StationContentFragmentTest.installed;
import static jp.jalvedor.android.station.StationContentFragmentTest.open;
import static jp.jalvedor.android.station.StationContentFragmentTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.station.StationInfoFragment;
import jp.jalvedor.android.surface.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /**
     * Finds the marker at its title's index in titles(map), which relies on titles listing markers
     * in getMarkers order, and calls the click listener directly as a tap would.
     */
    private static void tapMarker(MainActivity activity, GoogleMap map, String title) {
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(titles(map).indexOf(title)));
        Screen.settle(activity);
    }

    @Test
    public void toolbarMapShowsTheMarkersAroundItsCameraAndMarkersOpenCards() {
        MainActivity activity = installed();
        shadowOf(activity).clickMenuItem(R.id.action_map);
        Screen.settle(activity);
        assertEquals("Xanadia [Map]", activity.getSupportActionBar().getTitle());
        GoogleMap map = activity.getMapFragment().googleMap;
        // Six markers around the starting camera, with Central first.
        assertEquals("[Central, Dunmore, Brookside, Juniper, Central Museum, Central Noodle House]", titles(map).toString());

        // the user moves the map to Dunmore
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(30.014, 150.13)).zoom(13).build()));
        Screen.settle(activity);
        // After the move Dunmore comes first, Eastgate appears and Brookside is gone, so the
        // markers shown follow the camera.
        assertEquals("[Dunmore, Central, Eastgate, Juniper, Central Museum, Central Noodle House]", titles(map).toString());

        tapMarker(activity, map, "Dunmore");
        assertTrue(Screen.texts(activity).contains("Dunmore"));
        // the noodle house is too close to Central for a tap to tell them apart
        tapMarker(activity, map, "Central");
        // The tap on Central opens a chooser, and item 1 in it picks the noodle house.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Screen.settle(activity);
        assertTrue(Screen.texts(activity).contains("Central Noodle House"));
    }

    @Test
    public void stationPagesMapPreviewOpensTheMapOnTheStation() {
        MainActivity activity = installed();
        StationInfoFragment info = open(activity, 480, 400).infoFragment;
        // A click on the preview at Central's coordinates opens the full map there.
        info.googleMap.getOnMapClickListener().onMapClick(new LatLng(30.02, 150.096));
        Screen.settle(activity);
        assertEquals("Xanadia [Map]", activity.getSupportActionBar().getTitle());
        assertTrue(Screen.texts(activity).contains("Central"));

        // Two Back presses lead from the map back to the station page and its title.
        activity.onBackPressed();
        activity.onBackPressed();
        Screen.settle(activity);
        assertEquals("Central Station", activity.getSupportActionBar().getTitle());
    }
}
