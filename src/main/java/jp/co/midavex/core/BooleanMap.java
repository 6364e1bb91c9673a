/*
 * Stores booleans as the strings "true" or "false" via putString.
 */
package jp.co.midavex.core;

public class BooleanMap extends DoubleMap{

    public final String putBoolean(String key, boolean value) {
        return putString(key, value ? "true" : "false");
    }

}
