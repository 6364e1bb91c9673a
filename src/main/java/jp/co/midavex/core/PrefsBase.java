/*
 * Holds the single SharedPreferences instance, the private file "midavex", which every preference
 * subclass reads and writes through prefs.
 */
package jp.co.midavex.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsBase {
	
	protected static SharedPreferences prefs = null;

    /**
     * Returns true when prefs is already open, even if the context is now null; once prefs is set,
     * this method does not reopen it.
     */
    public static boolean initialize () {
        boolean ret = true;
        Context context = ContextHolder.getContext();

        if (isInitialized() == false) {
            if (context == null) {
                Logger.error(PrefsBase.class, "initialize", "context is null.");
                ret = false;
            } else {
                prefs = context.getSharedPreferences("midavex", Context.MODE_PRIVATE);
            }
        }
        return ret;
    }

    public static boolean isInitialized () {
        return prefs != null;
    }

    /**
     * Loads every stored key into a ValueTable, hands it to Logger.trace and returns true in all
     * cases.
     */
    public static boolean logTable () {
    	Logger.trace(PrefsStore.loadTable());
    	return true;
    }
}
