/*
 * Runs the periodic ping: a scheduled task sleeps one interval, then reports new, current and
 * expired beacons to the listener in that order, until the task stops being active. Pinging is on
 * by default and is read by startScan, so disabling it only affects scans started afterwards.
 */
package jp.co.midavex.ble;

import jp.co.sdk.core.AttributeMap;
import jp.co.midavex.core.Logger;
import jp.co.midavex.core.ScheduledTask;
import jp.co.sdk.core.TaskRunner;
import jp.co.sdk.core.ThreadUtil;

public class PingScheduler extends BeaconTracker {
  
  //-----------------------------------------------------------------------
  // Protected member variables
  //-----------------------------------------------------------------------
  
  protected static boolean pingEnabled = true;
  protected static int pingIntervalMs = 1000;
  
  //-----------------------------------------------------------------------
  // Protected functions (ping thread)
  //-----------------------------------------------------------------------
  
  protected static class PingTask extends ScheduledTask {
    @Override
    public final void doWork() {
      // The sleep comes first, so the first report arrives one interval after the task starts,
      // 1000 ms by default.
      while (isActive()) {
        ThreadUtil.sleep(getPingInterval());
        pingBeacons();
      }
      Logger.trace(PingTask.this,
                   "execute",
                   "iBeacon ping is ended.");
    }
  }
  
  protected static boolean startPingThread() {
    return TaskRunner.executeTask(new PingTask());
  }
  
  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------
  
  public static boolean isPingEnabled() {
    return pingEnabled;
  }
  
  public static boolean disablePing() {
    pingEnabled = false;
    return true;
  }
  
  public static int getPingInterval() {
    return pingIntervalMs;
  }
  
  /**
   * Example: a beacon stamped 100 and pinged at 101 goes to onFound and onUpdated; if it is not
   * seen again, the ping at 131 or later sends it to onUpdated and onLost.
   */
  public static boolean pingBeacons() {
    int beaconCount = IBeaconScanner.beaconsByKey.size();
    int seenCount = seenKeys.size();
    
    Logger.info(IBeaconScanner.class,
                "ping",
                "count was '%d', '%d'.",
                beaconCount,
                seenCount);
    
    // Take new beacons.
    IBeaconScanner[] beacons = takeNewBeacons();
    if (!AttributeMap.isEmptyArray(beacons)) {
      notifyFound(beacons);
    }
    
    // Take currently ranged beacons.
    beacons = IBeaconScanner.getAllBeacons();
    if (!AttributeMap.isEmptyArray(beacons)) {
      notifyUpdated(beacons);
    }
    
    // Take expired beacons.
    beacons = takeExpiredBeacons();
    // takeExpiredBeacons has already removed these from the registry and seen list, so the counts
    // logged below fall by their number.
    if (!AttributeMap.isEmptyArray(beacons)) {
      notifyLost(beacons);
    }
    
    beaconCount = IBeaconScanner.beaconsByKey.size();
    seenCount = seenKeys.size();
    
    Logger.info(IBeaconScanner.class,
                "ping",
                "count is '%d', '%d'.",
                beaconCount,
                seenCount);
    
    return true;
  }

}
