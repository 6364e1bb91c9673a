/*
 * Top of the preference class chain. It adds has, which reports whether a key is present at all.
 */
package jp.co.midavex.core;

import java.util.Map;

public class PrefsStore extends TablePrefs {

    public static boolean has(String key) {
        boolean ret = false;

        initialize();
        if (key == null || isInitialized() == false) {
            Logger.error(PrefsStore.class, "has", "context or key is null.");
        } else {
            // Presence is checked in the full map rather than with a typed getter, so it works for
            // any stored type and does not treat missing keys as present.
            Map<String, ?> all = prefs.getAll();
            if (all == null) {
                Logger.error(PrefsStore.class, "has", "fetch all preference keys failed.");
            } else {
                ret = all.containsKey(key);
            }
        }
        return ret;
    }
}
