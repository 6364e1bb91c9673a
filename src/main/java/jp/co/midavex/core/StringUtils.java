/*
 * Emptiness tests that treat null the same as an empty array or the empty string.
 */
package jp.co.midavex.core;

public class StringUtils {

    public static boolean isEmptyArray(String[] text) {
        return text == null || text.length == 0;
    }

	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}
}
