/*
 * String map helpers: lookups that fall back to a default, and puts that turn null values into
 * empty strings or integer keys into decimal text.
 */
package jp.co.midavex.core;

public class GenericMap extends StringMap{

    public final String putStringByKey(int key, String value){
        return putOrEmpty(String.format("%d", key), value);
    }
    
    public final String getString(String key, String defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    public final String putOrEmpty(String key, String value) {
        if (value == null) {
            value = "";
        }
        return putString(key, value);
    }
    
}
