package jp.co.sdk.core;

import java.util.Locale;

import jp.co.midavex.core.StringHelper;

public class StringUtil extends StringHelper {

  public static String format(final String format, final Object... args) {
    return String.format(format, args);
  }

  public static boolean isEmpty(final String[] text) {
    return isEmptyArray(text);
  }

  /**
   * Trimmed and lowercase, as parsed UUIDs are.
   */
  public static String normalize(final String text) {
    return text == null ? null : text.trim().toLowerCase(Locale.US);
  }

}
