package jp.jalvedor.android.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import jp.jalvedor.android.railwaymap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstRunShowsInstallScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getInstallFragment());
        assertEquals(activity.getString(R.string.app_name_short), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.mes_installing),
                ((TextView) activity.findViewById(R.id.install_mes)).getText().toString());
    }
}
