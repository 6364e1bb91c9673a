/*
 * Compiles a regular expression that matches anywhere in the input, padding unanchored ends with
 * .* so that Matcher.matches behaves like a search.
 */
package jp.co.midavex.core;

import java.util.regex.Pattern;

public class PatternHelper extends StringUtils {

	public static Pattern compilePattern(String regexp) {
		Pattern ret = null;

		if (regexp == null) {
			Logger.error(StringHelper.class, "getPattern", "regexp is null.");
		} else {

			// For example, "abc" becomes ".*abc.*", while "^abc" becomes "^abc.*". A pattern with
			// both anchors is left as is, and invalid syntax gives null.
			if (regexp.startsWith("^") == false) {
				regexp = String.format(".*%s", regexp);
			}

			if (regexp.endsWith("$") == false) {
				regexp = String.format("%s.*", regexp);
			}

			try {
				ret = Pattern.compile(regexp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

}
