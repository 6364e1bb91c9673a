/*
 * Controls Bluetooth LE scanning for beacons: isEnabled checks API level, permissions and adapter
 * state, startScan registers the shared scan callback and may start the ping task, and stopScan
 * undoes both. The class sits at the bottom of a long inheritance chain, so the static registry,
 * filter, tracker and listener state of every class above it is shared, and each stored beacon
 * record is an instance of this class. ScanListener is what ping results are delivered to.
 */
package jp.co.midavex.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;

import jp.co.midavex.core.ApplicationHub;
import jp.co.midavex.core.Logger;
import jp.co.sdk.core.TaskRunner;
import jp.co.a.a.permission.PermissionHelper;
import jp.co.sdk.launcher.VersionChecker;

public class IBeaconScanner extends BeaconScanCallback {

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static boolean isEnabled() {
    if (VersionChecker.isJellyBeanMr2OrLater()) {
      if (!PermissionHelper.hasBluetoothPermission()) {
        Logger.info(IBeaconScanner.class,
                    "isEnabled",
                    "bluetooth permission is not enabled (1).");
        return false;
      }

      BluetoothManager manager = ApplicationHub.getBluetoothManager();
      if (manager == null) {
        return false;
      }
      BluetoothAdapter adapter = manager.getAdapter();
      if (adapter == null) {
        return false;
      }
      // Any exception from the adapter is treated as Bluetooth being off.
      try {
        return adapter.isEnabled();
      } catch (Exception e) {
        Logger.info(IBeaconScanner.class,
                    "isEnabled",
                    "bluetooth permission is not enabled (2).");
        return false;
      }
    } else {
      Logger.info(IBeaconScanner.class,
                  "isEnabled",
                  "build version is not after JELLY_BEAN_MR2.");
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static boolean startScan() {
    if (VersionChecker.isJellyBeanMr2OrLater()) {
      boolean started = true;
      if (isEnabled()) {
        BluetoothManager manager = ApplicationHub.getBluetoothManager();
        if (manager != null) {
          BluetoothAdapter adapter = manager.getAdapter();
          if (adapter != null) {
            if (callback != null) {
              adapter.startLeScan(callback);
              // startLeScan has been called by this point; the result then reflects only whether
              // the ping task could be scheduled, or true when pinging is disabled.
              started = !isPingEnabled() ? true : startPingThread();
            } else {
              started = false;
            }
          } else {
            started = false;
          }
        } else {
          started = false;
        }
      } else {
        Logger.error(IBeaconScanner.class,
                     "start",
                     "iBeacon is not enabled.");
        started = false;
      }
      return started;
    } else {
      Logger.info(IBeaconScanner.class,
                  "start",
                  "build version is not after JELLY_BEAN_MR2.");
      return false;
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static boolean stopScan() {
    if (!VersionChecker.isJellyBeanMr2OrLater()) {
      Logger.info(IBeaconScanner.class,
                  "stop",
                  "build version is not after JELLY_BEAN_MR2.");
      return false;
    }

    // Stop the ping thread.
    boolean stopped = false;

    BluetoothManager manager = ApplicationHub.getBluetoothManager();
    if (manager != null) {
      BluetoothAdapter adapter = manager.getAdapter();
      if (adapter != null) {
        if (callback != null) {
          adapter.stopLeScan(callback);
          // The result comes from cancelling the ping task, so it is false whenever the manager,
          // adapter or callback is missing.
          stopped = TaskRunner.cancel(PingScheduler.PingTask.class);
        }
      }
    }
    return stopped;
  }

  //-----------------------------------------------------------------------
  // Interface: ScanListener
  //-----------------------------------------------------------------------

  public interface ScanListener {
    /**
     * Gets the beacons first seen since the previous ping.
     */
    public void onFound(final IBeaconScanner[] beacons);
    /**
     * Gets every registered beacon on each ping, before expiry runs, so a beacon can appear here
     * and in onLost in the same ping.
     */
    public void onUpdated(final IBeaconScanner[] beacons);
    /**
     * Gets beacons not refreshed for more than 30 seconds; they are already removed from the
     * registry.
     */
    public void onLost(final IBeaconScanner[] beacons);
  }

}
