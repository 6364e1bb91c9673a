/*
 * Robolectric tests of the upgrade screen and of paid state, run against the local backend and a
 * shadow billing service whose purchase list the tests fill and empty. They cover the store
 * products with failing purchase and restore rows, activity recreation while billing cannot bind,
 * a store purchase the app does not accept, and an expired stored receipt that leads to the
 * downgrade flow. tapRow and dialogText read the adapter's row maps and the latest dialog's
 * message. The @After hook clears shadow purchases so that no test sees another's purchases.
 */
package jp.jalvedor.android.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import jp.jalvedor.android.Screen;
import jp.jalvedor.android.menu.CountryFragmentTest;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        BackendServer.start();
    }

    /**
     * Rows are matched by the code key of the adapter's item maps rather than by their views, so
     * rows off screen are found too. Each match gets an item click with a null view, and the
     * screen is settled once afterwards.
     */
    static void tapRow(MainActivity activity, String code) {
        ListView list = (ListView) activity.findViewById(R.id.upgrade_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((HashMap<String, String>) list.getAdapter().getItem(i)).get("code"))) {
                list.performItemClick(null, i, i);
            }
        }
        Screen.settle(activity);
    }

    static String dialogText() {
        // Reads the platform message view of the most recent dialog, so it throws if no dialog has
        // been shown yet.
        android.widget.TextView message = (android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void upgradeListsTheStoreProductsAPurchaseFailsUnpaidAndRestoreFindsNone() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(activity, activity.getString(R.string.upgrade));
        assertTrue(Screen.texts(activity).containsAll(java.util.Arrays.asList("Premium plan", "Passport")));

        // With no purchase registered, tapping the first product ends in the upgrade failure
        // message. Each dialog is dismissed before the next tap so that the following check reads
        // the new dialog.
        tapRow(activity, "product_0");
        assertEquals(activity.getString(R.string.mes_upgrade_failure), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(activity, "restore");
        assertEquals(activity.getString(R.string.mes_restore_failure), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        tapRow(activity, "terms_of_use");
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The terms row starts an activity, and its intent's data string must equal the terms URL
        // resource.
        assertEquals(activity.getString(R.string.url_terms_of_use), page.getDataString());

        // the country screen's More opens it too
        activity.onBackPressed();
        // Going back and pressing More on the country screen must reach the same upgrade fragment.
        Screen.drawerItem(activity, activity.getString(R.string.country));
        activity.findViewById(R.id.bt_more).performClick();
        Screen.settle(activity);
        assertTrue(activity.getUpgradeFragment().isVisible());
    }

    @Test
    public void withoutTheStoresBillingTheUpgradeListKeepsItsRowsWhenTheActivityIsRecreated() {
        // Declaring the billing bind action unbindable keeps the store's service unavailable, so
        // opening upgrade shows the detail-load failure dialog.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(activity, activity.getString(R.string.upgrade));
        assertEquals(activity.getString(R.string.mes_load_detail_failure), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // a configuration change the activity does not handle itself, such as a new system language
        UpgradeFragment upgrade = activity.getUpgradeFragment();
        activity.recreate();
        Screen.settle(upgrade.activity);
        ListView list = (ListView) upgrade.activity.findViewById(R.id.upgrade_list);
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("code"));
        }
        assertTrue(codes.contains("restore"));
        assertFalse(codes.contains("product_loading"));
    }

    /**
     * 24 × 60 × 60 = 86400 in int, then × 1000L makes 86,400,000 ms as a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @After
    public void noPurchases() {
        // Empties the shadow service's purchase list after every test so that a purchase added in
        // one test cannot change the next.
        IInAppBillingService.Stub.clearPurchases();
    }

    @Test
    public void aPurchaseTheStoreListsFailsTheSignatureCheckSoTheAppStaysUnpaid() {
        MainActivity activity = Screen.install(Screen.location(30.02, 150.096));
        // Registers a monthly premium purchase made one day ago for this package. The broadcast
        // then tells the app that its purchases changed.
        IInAppBillingService.Stub.addPurchase(activity.getPackageName(),
                activity.getString(R.string.product_id_prefix) + "premium.monthly", System.currentTimeMillis() - DAY);
        // the store tells the app that its purchases changed
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Screen.settle(activity);
        // No receipt_ key may be stored, which shows the purchase was rejected. The checks below
        // also expect the free header and an AdView as the first child of the banner layout.
        for (String key : PreferenceManager.getDefaultSharedPreferences(activity).getAll().keySet()) {
            assertFalse(key, key.startsWith("receipt_"));
        }
        Screen.drawerItem(activity, activity.getString(R.string.country));
        assertEquals(activity.getString(R.string.country_title_4),
                ((TextView) activity.findViewById(R.id.country_title)).getText().toString());
        activity.onBackPressed();
        Screen.settle(activity);
        assertTrue(((ViewGroup) activity.findViewById(R.id.layout_ad_banner_main)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void anExpiredPlanPastItsGraceGivesTheDowngradeScreenWhichDeletesTheMaps() throws Exception {
        MainActivity installed = Screen.install(Screen.location(30.02, 150.096));
        Screen.drawerItem(installed, "East");
        // Opening East downloads a second map, so two surface files exist before the expiry is
        // simulated.
        assertEquals(2, Screen.surfaceFiles(installed).size());
        // the receipt an earlier one-month plan left, bought 60 days ago
        String sku = installed.getString(R.string.product_id_prefix) + "premium.monthly";
        long purchaseTime = System.currentTimeMillis() - 60 * DAY;
        // The expiry is the purchase time plus one calendar month, so about 29 to 32 days before
        // now.
        Calendar expires = Calendar.getInstance();
        expires.setTimeInMillis(purchaseTime);
        expires.add(Calendar.MONTH, 1);
        // commit writes the receipt keys synchronously, so the activity built next reads them at
        // startup. The JSON copy repeats the same SKU, purchase time and token as the separate
        // keys.
        PreferenceManager.getDefaultSharedPreferences(installed).edit().putString("receipt_product_id", sku)
                .putLong("receipt_purchase_date_ms", purchaseTime).putLong("receipt_expires_date_ms", expires.getTimeInMillis())
                .putBoolean("receipt_is_trial_period", false)
                .putString("receipt_contents", new JSONObject().put("orderId", "GPA.0").put("packageName", installed.getPackageName())
                        .put("productId", sku).put("purchaseTime", purchaseTime).put("purchaseState", 0)
                        .put("purchaseToken", "token." + sku + "." + purchaseTime).put("autoRenewing", true).toString())
                .commit();
        // A new activity is built instead of reusing the installed one, so the receipt is read
        // during its own setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(activity);
        Screen.drawerItem(activity, activity.getString(R.string.country));
        // The header expected here is country_title_3, where the free install shows
        // country_title_4.
        assertEquals(activity.getString(R.string.country_title_3),
                ((TextView) activity.findViewById(R.id.country_title)).getText().toString());
        CountryFragmentTest.choose(activity, R.id.country_list, "Xanadia");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        Screen.settle(activity);
        // the maps were deleted; the last map shown is downloaded again
        assertEquals(java.util.Arrays.asList("91002en_1.png"), Screen.surfaceFiles(activity));
    }
}
