/*
 * Delivers found, updated and lost beacon arrays to one shared listener, either posted to the main
 * thread, the default, or called directly on the thread running the ping. The three notify methods
 * work the same way and differ only in which listener method they call.
 */
package jp.co.midavex.ble;

import jp.co.sdk.core.MainThread;

public class ScanNotifier extends BeaconIdentity {

  //-------------------------------------------------------------------------
  // Protected member variables
  //-------------------------------------------------------------------------

  protected static IBeaconScanner.ScanListener listener = null;
  /**
   * When true, listener calls are posted with MainThread.post instead of made on the caller's
   * thread.
   */
  protected static boolean mainThreadNotify = true;

  //-------------------------------------------------------------------------
  // Public functions
  //-------------------------------------------------------------------------

  public static boolean setListener(final IBeaconScanner.ScanListener newListener) {
    listener = newListener;
    return true;
  }

  //-------------------------------------------------------------------------
  // Protected functions
  //-------------------------------------------------------------------------

  protected static boolean notifyFound(final IBeaconScanner[] beacons) {
    boolean posted = true;
    // Copying the field lets the null check and the direct call see the same listener even if
    // setListener runs meanwhile.
    final IBeaconScanner.ScanListener scanListener = listener;
    if (scanListener != null) {
      if (!mainThreadNotify) {
        scanListener.onFound(beacons);
      } else {
        posted = MainThread.post(new Runnable() {
          @Override
          public final void run() {
            // Read again when the post runs, so a listener cleared or replaced after posting gets
            // the call, or none, instead of the old one.
            final IBeaconScanner.ScanListener current = listener;
            if (current != null) {
              current.onFound(beacons);
            }
          }
        });
      }
    }
    // True when there is no listener or the call was direct; otherwise whatever MainThread.post
    // returned.
    return posted;
  }

  protected static boolean notifyUpdated(final IBeaconScanner[] beacons) {
    boolean posted = true;
    final IBeaconScanner.ScanListener scanListener = listener;
    if (scanListener != null) {
      if (!mainThreadNotify) {
        scanListener.onUpdated(beacons);
      } else {
        posted = MainThread.post(new Runnable() {
          @Override
          public final void run() {
            final IBeaconScanner.ScanListener current = listener;
            if (current != null) {
              current.onUpdated(beacons);
            }
          }
        });
      }
    }
    return posted;
  }

  protected static boolean notifyLost(final IBeaconScanner[] beacons) {
    boolean posted = true;
    final IBeaconScanner.ScanListener scanListener = listener;
    if (scanListener != null) {
      if (!mainThreadNotify) {
        scanListener.onLost(beacons);
      } else {
        posted = MainThread.post(new Runnable() {
          @Override
          public final void run() {
            final IBeaconScanner.ScanListener current = listener;
            if (current != null) {
              current.onLost(beacons);
            }
          }
        });
      }
    }
    return posted;
  }

  //-------------------------------------------------------------------------
  // Public functions (controller)
  //-------------------------------------------------------------------------

  public static boolean disableMainThread() {
    // Later notifications then call the listener directly on the thread running pingBeacons.
    mainThreadNotify = false;
    return true;
  }

}
