/*
 * Checks that putDouble stores text that Double.parseDouble reads back exactly, even under the
 * German default locale, whose decimal separator is a comma.
 */
package jp.co.midavex.core;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class DoubleMapTest {

  @Test
  public void doublesAreStoredAsParseableTextWithAllTheirDigits() {
    Locale locale = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      DoubleMap map = new DoubleMap();
      map.putDouble("lat", 35.6812345678);
      // A very small value catches formatting that would round it away to zero.
      map.putDouble("small", 1e-7);
      assertEquals(35.6812345678, Double.parseDouble(map.get("lat")), 0);
      assertEquals(1e-7, Double.parseDouble(map.get("small")), 0);
    } finally {
      // The default locale is shared by the whole JVM, so it is restored even when an assertion
      // fails.
      Locale.setDefault(locale);
    }
  }
}
