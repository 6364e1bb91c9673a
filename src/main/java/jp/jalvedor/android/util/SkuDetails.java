/*
 * Parses one product-listing JSON string into immutable fields that are exposed only through
 * getters. The constructor reads every key with the lenient opt accessors, so absent keys become
 * an empty string, or 0 for the micros amount, instead of failing. The title is shortened to the
 * text before its first parenthesis. The untouched JSON text is kept and returned by toString.
 */
package jp.jalvedor.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    /**
     * Stored from the constructor argument, not from the JSON, and no getter returns it.
     */
    private final String itemType;
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;
    private final String json;
	
	/**
	 * Only malformed JSON text makes the JSONObject constructor throw; valid JSON that lacks some
	 * keys still builds an object.
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        JSONObject jobj = new JSONObject(json);
        sku = jobj.optString("productId");
        type = jobj.optString("type");
        price = jobj.optString("price");
        priceAmountMicros = jobj.optLong("price_amount_micros");
        priceCurrencyCode = jobj.optString("price_currency_code");
        // For example, "Premium (My App)" becomes "Premium", and "(x)" becomes an empty title.
        if (jobj.optString("title").contains("(")) {
        	title = jobj.optString("title").substring(0, jobj.optString("title").indexOf("(")).trim();
        } else {
            title = jobj.optString("title");
        }
        description = jobj.optString("description");
        // The has check sets these fields to an empty string when the key is absent.
        if (jobj.has("subscriptionPeriod")) {
            subscriptionPeriod = jobj.optString("subscriptionPeriod");
        }
        else {
        	subscriptionPeriod = "";
        }
        if (jobj.has("freeTrialPeriod")) {
        	freeTrialPeriod = jobj.optString("freeTrialPeriod");
        }
        else {
        	freeTrialPeriod = "";
        }
	}
	public String getDescription() {
		return description;
	}
	public String getFreeTrialPeriod() {
		return freeTrialPeriod;
	}
	public String getPrice() {
		return price;
	}
	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
	public String getSku() {
		return sku;
	}
	public String getSubscriptionPeriod() {
		return subscriptionPeriod;
	}
	public String getTitle() {
		return title;
	}
	public String getType() {
		return type;
	}
    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
