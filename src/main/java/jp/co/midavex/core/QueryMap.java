package jp.co.midavex.core;

import java.util.ArrayList;

public class QueryMap extends KeyValueMap{
 
    /**
     * @return all entries as key=value pairs joined by '&', values encoded
     */
    public final String toQueryString() {
    	ArrayList<String> retValue = new ArrayList<String>();
    	// Only values pass through UrlUtil.encode; keys are written as-is, in insertion order.
    	for (String key : getKeys()) {
    		retValue.add(String.format("%s=%s", key, UrlUtil.encode(getString(key, ""))));
    	}
        return BasicStore.join("&", retValue);
    }

}
