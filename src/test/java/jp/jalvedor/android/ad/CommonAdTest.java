/*
 * Installs the app at the first country's located point, checks that the map screen's banner slot
 * holds exactly one AdView with no children because no ad loads, then opens the station page and
 * checks that its slot holds an AdView too.
 */
package jp.jalvedor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import backend.BackendServer;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.surface.SurfaceFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonAdTest {

    @Test
    public void theMapAndTheStationPageGetTheirBannersWhichStayEmptyWithoutAnAd() throws Exception {
        BackendServer.start();
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        ViewGroup main = (ViewGroup) activity.findViewById(R.id.layout_ad_banner_main);
        assertEquals(1, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof AdView);
        assertEquals(0, ((ViewGroup) main.getChildAt(0)).getChildCount());

        // the station page
        SurfaceFragmentTest.tapSource(activity, 480, 400);
        activity.findViewById(R.id.st_handle).performClick();
        Screen.settle(activity);
        ViewGroup sub = (ViewGroup) activity.findViewById(R.id.layout_ad_banner_sub);
        assertTrue(sub.getChildAt(0) instanceof AdView);
    }
}
