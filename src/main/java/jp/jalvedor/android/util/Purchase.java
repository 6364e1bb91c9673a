package jp.jalvedor.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final long purchaseTime;
    private final String token;
    private final String json;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject jobj = new JSONObject(json);
        sku = jobj.optString("productId");
        purchaseTime = jobj.optLong("purchaseTime");
        token = jobj.optString("purchaseToken");
    }

    public String getItemType() {
        return itemType;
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

    public String getSignature() {
        return signature;
    }
}
