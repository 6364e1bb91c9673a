/*
 * Stores and reads string preferences; getText is an alias for getString. When the key holds
 * another type, getString turns ints, longs, floats and booleans into text. The other preference
 * classes call isString and getString first in their own fallbacks.
 */
package jp.co.midavex.core;

import android.content.SharedPreferences;

public class StringPrefs extends PrefsListenerBase {

    public static boolean setString(String key, String value) {
        boolean ret = false;

        initialize();
        // A null value is rejected with an error log and false, so nothing is written.
        if (key == null || value == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "set", "context or key is null.");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            ret = editor.commit();
        }
        return ret;
    }

    public static String getText(String key) {
    	return getString(key);
    }

	public static String getString(String key) {
        String ret = null;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "getString", "context or key is null.");
        } else {
            try {
                // A missing key returns null without throwing.
                ret = prefs.getString(key, ret);
            } catch (Exception e) {
        		// The type probes run in this order, so a stored int 5 becomes "5", a float 2.5f
        		// becomes "2.5" and a boolean becomes "true".
        		if (PrefsStore.isInt(key)) {
                    ret = String.valueOf(PrefsStore.getInt(key, 0));
        		} else if (PrefsStore.isLong(key)) {
                    ret = String.valueOf(PrefsStore.getLong(key));
                } else if (PrefsStore.isFloat(key)) {
                    ret = String.valueOf(PrefsStore.getFloat(key));
                } else if (isString(key)) {
                    ret = String.valueOf(getString(key));
                } else if (PrefsStore.isBoolean(key)) {
                    ret = String.valueOf(PrefsStore.getBoolean(key));
                }
        	}
        }
        return ret;
	}

    public static boolean isString(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "isString", "context or key is null.");
        } else {
            try {
                // A missing key does not throw, so isString is true for absent keys as well.
                prefs.getString(key, null);
                ret = true;
            } catch (Exception e) {}
        }
        return ret;
    }
}
