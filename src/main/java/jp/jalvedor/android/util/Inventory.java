/*
 * Keeps product details and purchases in two maps keyed by SKU; the package-private adders fill
 * them and the public getters look them up.
 */
package jp.jalvedor.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 製品情報と購入情報の一覧
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        // Null for a SKU that was never added.
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        // A second entry with the same SKU replaces the first.
        skuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
