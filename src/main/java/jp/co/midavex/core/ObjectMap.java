/*
 * Stores JsonData as its JSON text and rebuilds it on read; empty data is stored as a fresh
 * JsonData and an absent key reads as one, while isArrayOrObject tests whether a stored value
 * parses as JSON.
 */
package jp.co.midavex.core;

public class ObjectMap extends BooleanMap{

    public final String putObject(String key, JsonData jso) {
    	if (JsonData.isEmpty(jso)) {
    		jso = new JsonData();
    	}
        return putOrEmpty(key, jso.toJson().toString());
    }

    public final JsonData getObject(String key) {
        return (hasKey(key)) ? new JsonData(getString(key, "")) : new JsonData();
    }

	public final boolean isArrayOrObject(String key) {
		if (!hasKey(key)) {
			return false;
		}
		String value = getString(key, "");
		return (JsonUtil.isJsonArray(value) || JsonUtil.isJsonObject(value));
	}
    
}
