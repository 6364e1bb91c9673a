/*
 * Reads a preference as a boolean, converting values stored under other types, while isBoolean
 * probes which type is stored. A missing key, a null key or missing preferences all give false.
 */
package jp.co.midavex.core;

public class BooleanPrefs extends FloatPrefs {

	public static boolean getBoolean(String key) {
        boolean ret = false;
        
        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "getBoolean", "context or key is null.");
        } else if (PrefsStore.has(key) == false) {
        } else {
        	try {
                ret = prefs.getBoolean(key, false);
        	} catch (Exception e) {
        		if (isString(key)) {
                    ret = Boolean.parseBoolean(getString(key));
        		} else if (isInt(key)) {
                    ret = getInt(key, 0) != 0;
                } else if (isLong(key)) {
                    ret = getLong(key) != 0;
                } else if (isFloat(key)) {
                    ret = getFloat(key) != 0;
                }
        	}
        }
        return ret;
	}

    public static boolean isBoolean(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "isBoolean", "context or key is null.");
        } else {
            try {
                // A missing key returns the default without throwing, so isBoolean is true both
                // for boolean values and for absent keys.
                prefs.getBoolean(key, false);
                ret = true;
            } catch (Exception e) {}
        }
        return ret;
    }
}
