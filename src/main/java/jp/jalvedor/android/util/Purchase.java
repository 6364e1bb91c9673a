/*
 * Parses one purchase's JSON once, in the constructor, into its product id, time and token, and
 * keeps the raw string so getOriginalJson returns it unchanged.
 */
package jp.jalvedor.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報
 * One purchase as the store reports it: its JSON.
 */
public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final String token;
    private final String json;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        this.json = jsonPurchaseInfo;
        // Only malformed JSON throws here; a missing key gives an empty string from optString or 0
        // from optLong, not an error.
        JSONObject jobj = new JSONObject(json);
        sku = jobj.optString("productId");
        purchaseTime = jobj.optLong("purchaseTime");
        token = jobj.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return json;
    }
}
