package jp.co.midavex.core;

import java.util.LinkedHashMap;

/**
 * Insertion-ordered map of string keys to string values.
 * Null values are stored as empty strings.
 */
public class StringMap extends LinkedHashMap<String,String> {

	/**
	 * @param key key string
	 * @param value value string
	 * @return previous value for the key
	 */
	public final String putString(String key, String value) {
		if (value == null) {
			value = "";
		}
		return super.put(key, value);
	}

	/**
	 * @param key string key
	 * @return true if it exists
	 */
	public final boolean hasKey(String key) {
		// A null key reports absent even though LinkedHashMap accepts one.
		return (key == null) ? false: super.containsKey(key);
	}

	/**
	 * @see putString
	 */
	@Override
	public String put(String key, String value) {
		// Routing put through putString keeps the null-to-empty rule for Map callers.
		return putString(key, value);
	}

	/**
	 * @return array of keys
	 */
	public final String[] getKeys() {
		// Insertion order; putting an existing key again keeps its first position.
		return keySet().toArray(new String[0]);
	}

	/**
	 * @return array of values
	 */
	public final String[] getValues() {
		return values().toArray(new String[0]);
	}
}
