package jp.co.midavex.core;

import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Table of values by key (logged as "HashtableEX") that is kept as JSON object text.
 */
public class ValueTable extends Hashtable<String, Object> {

    public ValueTable() {
    }

    /**
     * Text that is not a JSON object gives an empty table.
     */
    public ValueTable(String text) {
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, json.get(key));
            }
        } catch (Exception e) {
            Logger.error(ValueTable.class, "HashtableEX", "failed to parse '%s'.", text);
        }
    }

    public final Object putString(String key, String value) {
        return put(key, value);
    }

    public final JSONObject serialize() {
        return new JSONObject(this);
    }
}
