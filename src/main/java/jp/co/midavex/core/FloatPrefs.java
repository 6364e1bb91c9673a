/*
 * Reads a preference as a float and tests whether one is stored as a float. Like its sibling
 * classes, it lets the SharedPreferences type exception decide which conversion applies.
 */
package jp.co.midavex.core;

public class FloatPrefs extends IntPrefs {

    public static boolean isFloat(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "isFloat", "context or key is null.");
        } else {
            try {
                // A missing key also returns here without throwing, so isFloat is true for keys
                // that do not exist.
                prefs.getFloat(key, 0);
                ret = true;
            } catch (Exception e) {
            }
        }
        return ret;
    }

	/**
	 * A missing key gives 0. Other types are converted, with booleans becoming 1 or 0. A
	 * non-numeric string gives 0.
	 */
	public static float getFloat(String key) {
        float ret = 0;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "getFloat", "context or key is null.");
        } else if (PrefsStore.has(key) == false) {
        } else {
            try {
                ret = prefs.getFloat(key, 0);
            } catch (Exception e) {
        		if (isString(key)) {
                    ret = ValueUtil.ValueParser.toFloat(getString(key));
        		} else if (isInt(key)) {
                    // The int or long widens to float, so 7 becomes 7.0; very large longs lose
                    // precision in that widening.
                    ret = getInt(key, 0);
        		} else if (isLong(key)) {
                    ret = getLong(key);
                } else if (PrefsStore.isBoolean(key)) {
                    ret = PrefsStore.getBoolean(key) ? 1 : 0;
        		}
        	}
        }
        return ret;
	}
}
