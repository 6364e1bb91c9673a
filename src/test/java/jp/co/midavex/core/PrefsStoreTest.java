/*
 * Writes and reads values both through PrefsStore and directly through the "midavex"
 * SharedPreferences file, checking that both sides agree and how stored types that differ from the
 * requested one are converted.
 */
package jp.co.midavex.core;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

  /**
   * Each test calls this first and uses the returned file to write or read around the store.
   */
  private SharedPreferences file() {
    Application app = RuntimeEnvironment.getApplication();
    jp.co.sdk.core.ContextHolder.setContext(app);
    // The store is static and each test has a new application.
    PrefsBase.prefs = null;
    return app.getSharedPreferences("midavex", Context.MODE_PRIVATE);
  }

  @Test
  public void typedValuesAreWrittenAndReadBack() {
    SharedPreferences file = file();
    ValueTable table = new ValueTable();
    table.putString("name", "Central");
    table.put("stops", 3);
    assertTrue(PrefsStore.setString("s", "text"));
    assertTrue(PrefsStore.setInt("i", 42));
    // 5000000000 is above the int maximum of 2147483647, so it survives only if kept as a long.
    assertTrue(PrefsStore.setLong("l", 5000000000L));
    assertTrue(PrefsStore.setTable("t", table));
    // Float and boolean go straight into the file, so only PrefsStore's reading side is checked
    // for them.
    file.edit().putFloat("f", 1.5f).putBoolean("b", true).commit();

    assertEquals("text", file.getString("s", null));
    assertEquals("text", PrefsStore.getString("s"));
    assertEquals(42, PrefsStore.getInt("i", 0));
    assertEquals(5000000000L, PrefsStore.getLong("l"));
    assertEquals(1.5f, PrefsStore.getFloat("f"), 0);
    assertTrue(PrefsStore.getBoolean("b"));
    assertEquals(table, PrefsStore.parseTable("t"));
  }

  @Test
  public void longsReadFromTextAndFloatsKeepTheirRange() {
    // 5e9f is exactly 5000000000 as a float, so reading it as a long loses nothing; both the text
    // entry and the float entry must convert.
    file().edit().putString("text", "5000000000").putFloat("float", 5e9f).commit();
    assertEquals(5000000000L, PrefsStore.getLong("text"));
    assertEquals(5000000000L, PrefsStore.getLong("float"));
  }

  @Test
  public void nonNumericTextGivesTheDefault() {
    // Text that is no number falls back to the given default, 7 here, or to 0 for getLong and
    // getFloat.
    file().edit().putString("text", "Central").commit();
    assertEquals(7, PrefsStore.getInt("text", 7));
    assertEquals(0, PrefsStore.getLong("text"));
    assertEquals(0, PrefsStore.getFloat("text"), 0);
  }
}
