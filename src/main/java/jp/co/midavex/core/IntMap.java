/*
 * Stores ints as decimal strings and reads them back; getInt returns 0 when the key is absent, the
 * value is null or it is not a valid int, so "12abc" and "2147483648" both give 0.
 */
package jp.co.midavex.core;

public class IntMap extends LongMap{

    public final String putIntByKey(int key, int value){
    	return putInt(String.format("%d", key), value);
    }

    public final String putInt(String key, int value) {
        return putString(key, String.format("%d", value));
    }

    	public final int getInt(String key) {
    	return (!containsKey(key)) ? 0 :
       		(get(key) == null) ? 0 :
       		(!ValueUtil.ValueParser.isInt(get(key))) ? 0 :
       		ValueUtil.ValueParser.toInt(get(key));
    }

}
