package jp.co.a.a.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.sdk.core.ContextHolder;

/**
 * Run-time permission checks built on Context.checkSelfPermission.
 */
public class RuntimePermission extends PermissionBase {
  
  /**
   * checkSelfPermission exists only from API 23; every caller checks isMarshmallowOrLater first.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static boolean hasAllPermissions(final String... permissions) {
    // Callers must pass at least two permissions, or indexing throws
    // ArrayIndexOutOfBoundsException. The result is false when no context is held or the held
    // context is null.
    // Only the first two permissions are checked.
    for (int i = 0; i < 2; i++) {
      boolean granted = false;
      String permission = permissions[i];
      if (ContextHolder.hasContext()) {
        Context context = ContextHolder.getContext();
        if (context != null) {
          if (context.checkSelfPermission(permission) ==
              PackageManager.PERMISSION_GRANTED) {
            granted = true;
          }
        }
      }
      // The first permission not granted ends the check with false.
      if (!granted) {
        return false;
      }
    }
    return true;
  }

}
