/*
 * Splits the registry into newly found and expired beacons for each ping, using a list of keys
 * already reported as found.
 */
package jp.co.midavex.ble;

import java.util.ArrayList;

public class BeaconTracker extends ScanNotifier {
  
  //-------------------------------------------------------------------------
  // Protected member variables
  //-------------------------------------------------------------------------
  
  protected static ArrayList<String> seenKeys = new ArrayList<String>();
  
  //-------------------------------------------------------------------------
  // Protected functions
  //-------------------------------------------------------------------------
  
  protected static IBeaconScanner[] takeNewBeacons() {
    ArrayList<IBeaconScanner> beacons = new ArrayList<IBeaconScanner>();
    
    IBeaconScanner[] allBeacons = IBeaconScanner.getAllBeacons();
    for (IBeaconScanner beacon : allBeacons) {
      // A key is reported once; it stays in seenKeys until the beacon expires.
      if (!seenKeys.contains(beacon.getBeaconKey())) {
        seenKeys.add(beacon.getBeaconKey());
        beacons.add(beacon);
      }
    }
    
    IBeaconScanner[] array = new IBeaconScanner[beacons.size()];
    return beacons.toArray(array);
  }
  
  protected static IBeaconScanner[] takeExpiredBeacons() {
    final int EXPIRATION_SECONDS = 30;
    ArrayList<IBeaconScanner> beacons = new ArrayList<IBeaconScanner>();
    
    // Both this and the stored timestamps are currentTimeMillis divided by 1000, so expiry works
    // in whole seconds.
    long now = System.currentTimeMillis() / 1000;
    
    IBeaconScanner[] allBeacons = IBeaconScanner.getAllBeacons();
    for (IBeaconScanner beacon : allBeacons) {
      long seen = beacon.getLong("unixtime");
      // Example: a record stamped 100 is kept at 130, since 30 is not above 30, and expires at
      // 131.
      if (now - seen > EXPIRATION_SECONDS) {
        IBeaconScanner.beaconsByKey.remove(beacon.getBeaconKey());
        // Dropping the key as well means a beacon that returns later is reported as found again.
        seenKeys.remove(beacon.getBeaconKey());
        beacons.add(beacon);
      }
    }
    
    IBeaconScanner[] array = new IBeaconScanner[beacons.size()];
    return beacons.toArray(array);
  }

}
