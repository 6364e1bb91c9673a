/*
 * Checks PermissionHelper's location, Bluetooth and Wi-Fi checks against permissions granted and
 * denied on the Robolectric shadow of the application, which is first put into ContextHolder.
 */
package jp.co.a.a.permission;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import jp.co.sdk.core.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

  @Test
  public void reportsEachPermissionGrantedOrNot() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadow = shadowOf(app);
    ContextHolder.setContext(app);
    // Nothing is granted yet, so the location check fails.
    assertFalse(PermissionHelper.hasLocationPermission());
    // Bluetooth and Wi-Fi also need location.
    shadow.grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE);
    assertFalse(PermissionHelper.hasBluetoothPermission());
    assertFalse(PermissionHelper.hasWifiPermission());
    // With location added, each group has every permission it needs, so all three checks now pass.
    shadow.grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    assertTrue(PermissionHelper.hasLocationPermission());
    assertTrue(PermissionHelper.hasBluetoothPermission());
    assertTrue(PermissionHelper.hasWifiPermission());
    // Denying just one permission of each group makes that group's check fail again, so a check
    // needs every one of its permissions, not just some.
    shadow.denyPermissions(BLUETOOTH_ADMIN, CHANGE_WIFI_STATE);
    assertFalse(PermissionHelper.hasBluetoothPermission());
    assertFalse(PermissionHelper.hasWifiPermission());
  }
}
