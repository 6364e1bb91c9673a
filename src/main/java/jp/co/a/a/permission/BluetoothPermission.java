/*
 * Reports whether Bluetooth scanning may run: before Marshmallow it returns true; from Marshmallow
 * it needs BLUETOOTH and BLUETOOTH_ADMIN granted and then the location permission as well.
 */
package jp.co.a.a.permission;

import android.Manifest;

public class BluetoothPermission extends WifiPermission {
  
  public static boolean hasBluetoothPermission() {
    if (PermissionHelper.isMarshmallowOrLater()) {
      boolean result = PermissionHelper.hasAllPermissions(Manifest.permission.BLUETOOTH,
                                                          Manifest.permission.BLUETOOTH_ADMIN);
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
