/*
 * Holds the current beacons keyed by uuid-major-minor; the parser adds to it and the tracker and
 * ping logic read and prune it.
 */
package jp.co.midavex.ble;

import java.util.Collection;
import java.util.HashMap;

public class BeaconRegistry extends PingScheduler {

  //-----------------------------------------------------------------------
  // Protected member variables
  //-----------------------------------------------------------------------

  protected static HashMap<String, IBeaconScanner> beaconsByKey =
    new HashMap<String, IBeaconScanner>();

  //-----------------------------------------------------------------------
  // Protected functions
  //-----------------------------------------------------------------------

  protected static boolean addBeacon(final IBeaconScanner beacon) {
    // A repeat sighting replaces the earlier record, refreshing its rssi and timestamp so it does
    // not expire.
    beaconsByKey.put(beacon.getBeaconKey(), beacon);
    return true;
  }

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------

  public static IBeaconScanner[] getAllBeacons() {
    Collection<IBeaconScanner> collection = beaconsByKey.values();
    IBeaconScanner array[] = new IBeaconScanner[collection.size()];
    // Returns a new array of the values, in no set order, so callers may remove entries from the
    // map while looping over it.
    return collection.toArray(array);
  }

}
