/*
 * Moves whole ValueTables in and out of preferences. setTable stores one, serialized, under a
 * single key, and parseTable rebuilds one from that key's text. loadTable copies each stored entry
 * into a new table.
 */
package jp.co.midavex.core;

public class TablePrefs extends BooleanPrefs {
	
	public static boolean setTable (String key, ValueTable table) {
		// A null table is saved as an empty one, so the key is still written.
		if (table == null) {
			table = new ValueTable();
		}

        return setString(key, table.serialize().toString());
	}

    public static ValueTable loadTable() {
        ValueTable ret = null;

        initialize();
        if (isInitialized() == false) {
            Logger.error(PrefsStore.class, "HashtableEX", "context is null.");
        } else {
            ret = new ValueTable();
            // The probes run string, int, long, boolean; a stored float matches none of them and
            // is only logged as a warning.
            for (String key : prefs.getAll().keySet()) {
                if (PrefsStore.isString(key)) {
                    ret.putString(key, getString(key));
                } else if (PrefsStore.isInt(key)) {
                    ret.put(key, getInt(key, 0));
                } else if (PrefsStore.isLong(key)) {
                    ret.put(key, getLong(key));
                } else if (PrefsStore.isBoolean(key)) {
                    ret.put(key, getBoolean(key));
                } else {
                    Logger.warn(PrefsStore.class, "getHashtableEX", "key '%s' failed.", key);
                }
            }
        }
        return ret;
    }

    public static ValueTable parseTable(String key) {
        String text = getString(key);
        // Null or empty text gives null instead of an empty table.
        return StringHelper.isEmpty(text) ? null : new ValueTable(text);
    }

}
