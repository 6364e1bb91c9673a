package jp.co.sdk.core;

import android.content.Context;

/**
 * Holds its contexts in the store of jp.co.midavex.core.ContextHolder, where the SDK reads them.
 */
public class ContextHolder extends jp.co.midavex.core.ContextHolder {

  /**
   * The context becomes the current one, the last in the list.
   */
  public static void setContext(final Context context) {
    contexts.remove(context);
    contexts.add(context);
  }

  public static boolean hasContext() {
    return isAvailable();
  }

}
