/*
 * Reports whether coarse and fine location are both granted on Marshmallow or later; older
 * releases grant permissions at install, so it returns true there.
 */
package jp.co.a.a.permission;

import android.Manifest;

public class LocationPermission extends BluetoothPermission {
  
  public static boolean hasLocationPermission() {
    if (PermissionHelper.isMarshmallowOrLater()) {
      return PermissionHelper.hasAllPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION);
    } else {
      return true;
    }
  }

}
