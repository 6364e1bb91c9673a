/*
 * Exposes the inherited permission checks through one final class and adds the API 23 test.
 */
package jp.co.a.a.permission;

import android.os.Build;

public final class PermissionHelper extends LocationPermission {

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

}
