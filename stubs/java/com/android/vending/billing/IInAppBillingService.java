// Stand-in for the store's in-app billing service (API 3) that the app's IabHelper binds. It is a
// store where nothing has been bought and that holds no key: it lists the products in
// billing/skus.json (stubs/resources), refuses every purchase, and owns a purchase only when a
// test puts one there with Stub.addPurchase. It signs nothing, so such a purchase goes out with an
// empty signature, which the app's signature check refuses.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final Stub STORE = new Stub();
        private static final ArrayList<JSONObject> purchases = new ArrayList<JSONObject>();

        /** The binder is ignored: every connection reaches the one store in this process. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        /** A test's own call: the store now owns a subscription to sku bought at purchaseTime. */
        public static void addPurchase(String packageName, String sku, long purchaseTime) {
            try {
                purchases.add(new JSONObject().put("orderId", "GPA." + purchases.size())
                        .put("packageName", packageName).put("productId", sku).put("purchaseTime", purchaseTime)
                        .put("purchaseState", 0).put("purchaseToken", "token." + sku + "." + purchaseTime)
                        .put("autoRenewing", true));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public static void clearPurchases() {
            purchases.clear();
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<String>();
            // The catalogue is read from the bundled resource on every call, not fetched from the
            // store; a missing or malformed file gives error 6.
            try (InputStream in = Stub.class.getResourceAsStream("/billing/skus.json")) {
                JSONArray catalogue = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject sku = catalogue.getJSONObject(i);
                    if (sku.getString("type").equals(type) && wanted.contains(sku.getString("productId"))) {
                        details.add(sku.toString());
                    }
                }
            } catch (Exception e) {
                return response(6);
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        /** No payment can be made in this store: every purchase ends with an error (6). */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(6);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            // Only subscriptions are returned, so an in-app product query always gets empty lists,
            // and each signature is empty where the real store signs the purchase data with the
            // app's key.
            if (type.equals("subs")) {
                for (JSONObject purchase : purchases) {
                    if (purchase.optString("packageName").equals(packageName)) {
                        items.add(purchase.optString("productId"));
                        data.add(purchase.toString());
                        signatures.add("");
                    }
                }
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Unlike the real store, which consumes only in-app products, this removes any
            // matching purchase, subscriptions included; an unknown token gives 8 as the store
            // does.
            for (JSONObject purchase : purchases) {
                if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                    purchases.remove(purchase);
                    return 0;
                }
            }
            return 8;
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}
