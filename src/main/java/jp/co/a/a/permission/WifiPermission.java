/*
 * Reports whether Wi-Fi work may run: true before Marshmallow; from Marshmallow ACCESS_WIFI_STATE
 * and CHANGE_WIFI_STATE must be granted, and then location permission too.
 */
package jp.co.a.a.permission;

import android.Manifest;

public class WifiPermission extends RuntimePermission {

  public static boolean hasWifiPermission() {
    if (PermissionHelper.isMarshmallowOrLater()) {
      boolean result = PermissionHelper.hasAllPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                                                          Manifest.permission.CHANGE_WIFI_STATE);
      if (!result) {
        return false;
      } else {
        return PermissionHelper.hasLocationPermission();
      }
    } else {
      return true;
    }
  }

}
