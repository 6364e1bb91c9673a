/*
 * Stores and reads int preferences. setInt writes with a synchronous commit and returns whether it
 * succeeded. getInt converts strings, floats and booleans when another type is stored, and isInt
 * tells whether an int getter throws for the key.
 */
package jp.co.midavex.core;

import android.content.SharedPreferences;

public class IntPrefs extends LongPrefs {

	public static boolean setInt(String key, int value) {
		boolean ret = false;
		
		initialize();
		if (key == null || isInitialized() == false) {
			Logger.error(PrefsStore.class, "set", "context or key is null.");
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			ret = editor.commit();
		}
		return ret;
	}

	/**
	 * The default comes back for a missing key, missing context or text that is not an int.
	 * Strings are parsed with Integer.valueOf, floats are truncated toward zero (2.9 becomes 2),
	 * and booleans map to 1 or 0.
	 */
	public static int getInt(String key, int def) {
        int ret = def;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "getInt", "context or key is null.");
        } else {
            try {
                // Passing ret as the default makes a missing key return def unchanged without an
                // exception.
                ret = prefs.getInt(key, ret);
            } catch (Exception e) {
                // A long stored under the key matches none of these branches, so getInt returns
                // def for it.
                if (isString(key)) {
                    ret = ValueUtil.ValueParser.isInt(getString(key)) ? Integer.valueOf(getString(key)) : def;
                } else if (PrefsStore.isFloat(key)) {
                    ret = (int) PrefsStore.getFloat(key);
                } else if (PrefsStore.isBoolean(key)) {
                    ret = PrefsStore.getBoolean(key) ? 1 : 0;
                }
            }
        }
        return ret;
	}

    public static boolean isInt(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "isInt", "context or key is null.");
        } else {
            try {
                // As with the other probes, a missing key does not throw, so isInt returns true
                // for absent keys.
                prefs.getInt(key, 0);
                ret = true;
            } catch (Exception e) {}
        }
        return ret;
    }
}
