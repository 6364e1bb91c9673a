/*
 * Holds all billing work behind one object. startSetup must connect before any other call, because
 * every query, purchase and consume goes through the bound service reference. queryInventoryAsync
 * and consumeAsync run on worker threads and post back through a main-looper handler.
 * launchPurchaseFlow hands off to the store's screen, and its result returns through
 * handleActivityResult. Only one inventory query may run at a time, and dispose releases the
 * binding.
 */
package jp.jalvedor.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * アプリ内課金ヘルパー
 * Binds the store's in-app billing service (API 3). Queries run off the main thread and their
 * results reach the listeners on the main thread. A purchase whose store signature does not
 * verify with the app's public key is left out.
 */
public class IabHelper {
    /**
     * Response codes used by this class; IABHELPER_ERROR is a local code for remote-call and
     * parsing failures, distinct from the service's own codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR = -1001;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    private static final int API_VERSION = 3;

    /**
     * Public and left false until checkSubscriptionSupport runs, so callers read it only after
     * that call.
     */
    public boolean subscriptionsSupported = false;

    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so results produced on worker threads reach the listeners on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; every billing call assumes
     * it is non-null.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Guards queryInventoryAsync only; it is cleared on the main thread when the result is posted,
     * and consumeAsync neither checks nor sets it.
     */
    private boolean asyncInProgress = false;
    /**
     * Together with purchaseListener, remembers the one purchase in flight; a new launch
     * overwrites both.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by queryInventoryAsync when the previous query has not yet posted its result.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String operation) {
            super("Can't start " + operation + " because another async operation is in progress.");
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept rather than the caller's, so holding the helper does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    // 課金サービスに接続する
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so that dispose can unbind the same connection later.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Setup succeeds only if in-app items are supported at API 3; a remote failure
                    // becomes IABHELPER_ERROR instead of an exception.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, "In-app billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the binding reconnects, onServiceConnected runs again, setting the service
                // and calling the setup listener once more.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, no billing service was found, and the listener gets
        // billing-unavailable at once, on the caller's thread.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    // 定期購入に対応しているか
    public void checkSubscriptionSupport() {
        try {
            // Requires setup to have connected; the flag is true only for an OK response for the
            // subs type.
            subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS)
                    == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            subscriptionsSupported = false;
        }
    }

    /**
     * 購入済み製品と skus (null: 購入済みの製品) の製品情報を取得する (取得に失敗した場合は null)
     */
    public Inventory queryInventory(List<String> skus) {
        // Purchases and details for both item types collect into one inventory, and any failure
        // discards it and returns null.
        Inventory inventory = new Inventory();
        String packageName = context.getPackageName();
        try {
            // In-app items are handled before subscriptions, and a non-OK code for either type
            // returns null even if the first pass succeeded.
            for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
                // The last argument is the continuation token; null starts at the beginning of the
                // list, and no later page is requested.
                Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, null);
                if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                    return null;
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are parallel, so entry i is checked against
                // signature i, and purchases that fail verification are dropped silently.
                for (int i = 0; i < data.size(); i++) {
                    if (Security.verify(signatureBase64, data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(data.get(i)));
                    }
                }
                // 製品情報: 指定がなければ購入済みの製品
                if (skus != null || data.size() > 0) {
                    Bundle query = new Bundle();
                    // Example: with skus null and two owned subscriptions, details are requested
                    // for those two; with skus null and nothing owned, the call is skipped.
                    query.putStringArrayList("ITEM_ID_LIST", skus != null ? new ArrayList<String>(skus)
                            : owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                    ArrayList<String> details = service.getSkuDetails(API_VERSION, packageName, itemType, query)
                            .getStringArrayList("DETAILS_LIST");
                    // A missing DETAILS_LIST adds nothing, and the loop over item types continues.
                    for (int i = 0; details != null && i < details.size(); i++) {
                        inventory.addSkuDetails(new SkuDetails(itemType, details.get(i)));
                    }
                }
            }
        } catch (RemoteException e) {
            return null;
        } catch (JSONException e) {
            return null;
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // A second query while one is still running throws instead of queuing.
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("queryInventory");
        }
        asyncInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With null skus, details are fetched only for products already owned.
                final Inventory inventory = queryInventory(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener may start
                        // another query itself.
                        asyncInProgress = false;
                        // A null inventory becomes an IABHELPER_ERROR result, and the null is
                        // passed on as the inventory.
                        listener.onQueryInventoryFinished(inventory != null
                                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful")
                                : new IabResult(IABHELPER_ERROR, "Error refreshing inventory"), inventory);
                    }
                });
            }
        }).start();
    }

    // 購入画面を開く (結果は handleActivityResult から通知する)
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Any non-OK code goes straight to the listener with no purchase, and nothing is
            // stored for handleActivityResult.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the store screen opens, so handleActivityResult can match the returned
            // request code.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // Uses an empty fill-in intent and zero flags; the result arrives in the activity's
            // onActivityResult, which has to pass it to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent"), null);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent"), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no purchase is pending, so the activity
        // handles that result itself.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before delivery so each result is reported once; a repeat with the same code
        // then returns false.
        purchaseListener = null;
        // A null intent leaves both json and signature null, and they are passed to
        // Security.verify unchanged.
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // Success needs both RESULT_OK and a verified signature; e.g. a user who backs out
            // produces RESULT_CANCELED and gets "Purchase failed".
            if (resultCode == Activity.RESULT_OK && Security.verify(signatureBase64, json, signature)) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(json));
                return true;
            }
        } catch (JSONException e) {
            // If a verified purchase's JSON fails to parse, control falls through to the failure
            // report below.
            String.format("handleActivityResult %s", e.getMessage());
        }
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Purchase failed"), null);
        // Returns true even on failure, because the request code matched this helper's purchase.
        return true;
    }

    // 購入を消費する (定期購入の解約)
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // There is no in-progress guard here, so each call starts its own thread and posts its own
        // result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The purchase is identified by its token, and a remote failure becomes
                    // IABHELPER_ERROR.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                // The message is fixed, so only the response code tells success from failure.
                final IabResult result = new IabResult(response, "Consume");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener receives the same purchase object that was passed in.
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Repeated calls unbind only once because the connection field is cleared, and startSetup is
     * needed again before further use.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
    }
}
