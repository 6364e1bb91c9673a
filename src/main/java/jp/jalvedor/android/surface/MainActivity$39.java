/*
 * Handles the end of in-app billing setup. On success, while the activity still holds its
 * IabHelper, it registers a receiver for purchase updates, records subscription support and tells
 * the activity that billing is ready. Then, if agreement is given and both product id and key are
 * non-empty, it blanks the saved receipt preferences and starts an asynchronous inventory query
 * whose result goes to the activity's inventoryListener. A failed setup does nothing further.
 */
package jp.jalvedor.android.surface;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.util.IabBroadcastReceiver;
import jp.jalvedor.android.util.IabHelper;
import jp.jalvedor.android.util.IabResult;

final class MainActivity$39 implements IabHelper.OnIabSetupFinishedListener
{
    final MainActivity mainActivity;
    final String productId;
    final String productKey;
    
    MainActivity$39(final MainActivity mainActivity, final String productId, final String productKey) {
        super();
        this.mainActivity = mainActivity;
        this.productId = productId;
        this.productKey = productKey;
    }
    
    @Override
    public final void onIabSetupFinished(final IabResult iabResult) {
        if (!iabResult.isSuccess()) {
            new StringBuilder("initProduct Problem setting up in-app billing: ").append(iabResult);
        }
        else if (this.mainActivity.iabHelper != null) {
            this.mainActivity.iabBroadcastReceiver = new IabBroadcastReceiver(this.mainActivity);
            // Listens for the purchases-updated broadcast action sent by the Play Store.
            this.mainActivity.registerReceiver(this.mainActivity.iabBroadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
            final IabHelper helper = this.mainActivity.iabHelper;
            helper.checkSubscriptionSupport();
            // Only ever sets the flag to true; a false result leaves the earlier value in place.
            if (helper.subscriptionsSupported) {
                this.mainActivity.subscriptionSupported = true;
            }
            MainActivity.onIabReady(this.mainActivity);
            // An empty productId or productKey skips the purchase check entirely.
            if (CommonSurface.isAgreement() && this.productId.length() > 0 && this.productKey.length() > 0) {
                final MainActivity mainActivity = this.mainActivity;
                String.format("checkProductPaid", new Object[0]);
                if (mainActivity.iabHelper != null) {
                    // The receipt fields are reset to empty and written synchronously with commit
                    // before the query starts, so values from an earlier check do not remain.
                    final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                    edit.putString("receipt_error", "");
                    edit.putString("receipt_message", "");
                    edit.putString("receipt_contents", "");
                    edit.commit();
                    String.format("checkProductPaid save preferences receipt_error=%s receipt_message=%s receipt_contents=%s", "", "", "");
                    try {
                        mainActivity.iabHelper.queryInventoryAsync(mainActivity.inventoryListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException ex) {}
                }
            }
        }
    }
}
