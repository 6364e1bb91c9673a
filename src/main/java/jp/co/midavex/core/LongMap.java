/*
 * Stores longs as decimal strings; getLong returns 0 for an absent key, a null value or text that
 * Long.parseLong rejects.
 */
package jp.co.midavex.core;

public class LongMap extends GenericMap{

    public final String putLong(String key, long value) {
        return putString(key, String.format("%d", value));
    }

    public final long getLong(String key) {
        return (!containsKey(key)) ? 0 :
        	(get(key) == null) ? 0 :
        	(!ValueUtil.ValueParser.isLong(get(key))) ? 0 :
        	ValueUtil.ValueParser.toLong(get(key));
    }

}
