/*
 * Stores and reads long preferences. getLong converts strings, floats and booleans when the key
 * holds another type, and isLong tells whether a long getter throws for the key.
 */
package jp.co.midavex.core;

import android.content.SharedPreferences;

public class LongPrefs extends StringPrefs {

	public static boolean setLong(String key, long value) {
        boolean ret = false;

        initialize();
        // Only initialization is checked here; the key goes to putLong as given.
        if (isInitialized() == false) {
            Logger.error(PrefsStore.class, "set", "context or key is null.");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            ret = editor.commit();
        }
        return ret;
	}

	/**
	 * A missing key gives 0. Strings go through Long.parseLong (text that is not a long gives 0),
	 * and floats are truncated, so 3.7 becomes 3.
	 */
	public static long getLong(String key) {
        long ret = 0;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "getLong", "context or key is null.");
        } else {
            try {
                // Passing ret as the default makes a missing key give 0 without an exception.
                ret = prefs.getLong(key, ret);
            } catch (Exception e) {
            	// An int stored under the key matches none of these branches, so getLong returns 0
            	// for it.
            	if (isString(key)) {
            		ret = ValueUtil.ValueParser.toLong(getString(key));
            	} else if (PrefsStore.isFloat(key)) {
            		ret = (long) PrefsStore.getFloat(key);
            	} else if (PrefsStore.isBoolean(key)) {
            		ret = PrefsStore.getBoolean(key) ? 1 : 0;
            	}
            }
        }
        return ret;
	}

    public static boolean isLong(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "isInt", "context or key is null.");
        } else {
            try {
                // A missing key returns the default instead of throwing, so absent keys count as
                // long.
                prefs.getLong(key, 0);
                ret = true;
            } catch (Exception e) {}
        }
        return ret;
    }
}
