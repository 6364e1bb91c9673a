/*
 * Null-safe equality in which null never matches, so isSame(null, null) is false.
 */
package jp.co.midavex.core;

public class StringEquals extends PatternUtils {

    public static boolean isSame(String a, String b) {
		return a != null && b != null && a.equals(b);
	}
}
