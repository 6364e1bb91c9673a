/*
 * Decides which parsed beacons are kept: a beacon passes when its uuid is in the optional uuid
 * filter, or no filter is set, and its signal strength reaches a lower limit read from Settings.
 * The filter is shared static state set by callers and read on every advertisement.
 */
package jp.co.midavex.ble;

import jp.co.midavex.config.Settings;
import jp.co.sdk.core.AttributeMap;
import jp.co.midavex.core.Logger;
import jp.co.sdk.core.StringUtil;

public class BeaconFilter extends BeaconRegistry {

  //-----------------------------------------------------------------------
  // Protected member variables
  //-----------------------------------------------------------------------

  protected static String[] uuidFilter = null;
  /**
   * Zero means not loaded yet; isAboveRssiLimit fills it from Settings on first use, and a stored
   * zero is fetched again on each call.
   */
  protected static int rssiLowerLimit = 0;

  //-----------------------------------------------------------------------
  // Protected functions
  //-----------------------------------------------------------------------

  protected static boolean matchesUuidFilter(final IBeaconScanner beacon) {
    boolean matches = false;

    if (AttributeMap.isEmpty(beacon)) {
      matches = false;
    } else if (StringUtil.isEmpty(uuidFilter)) {
      matches = true;
    } else {
      String uuid = beacon.getString("uuid", "");
      if (uuid == null || uuidFilter == null) {
        matches = false;
      } else {
        for (int i = 0; i < uuidFilter.length; i++) {
          if (uuid.equals(uuidFilter[i])) {
            matches = true;
            break;
          }
        }
      }
    }
    return matches;
  }

  protected static boolean isAboveRssiLimit(final float rssi) {
    if (rssiLowerLimit == 0) {
      rssiLowerLimit = Settings.getRssiLowerLimit();
    }
    Logger.info(IBeaconScanner.class,
                "getRssiLowerLimit",
                "rssi lower limit is '%d'.",
                rssiLowerLimit);
    // Example: with a limit of -80, a reading of -75 passes and -85 is dropped.
    return rssi >= rssiLowerLimit;
  }

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------

  public static boolean setUuidFilter(final String[] uuids) {
    if (!StringUtil.isEmpty(uuids)) {
      for (int i = 0; i < uuids.length; i++) {
        // Entries are normalized in place, so the caller's array is changed and that same array
        // becomes the filter.
        uuids[i] = StringUtil.normalize(uuids[i]);
      }
    }
    uuidFilter = uuids;
    Logger.dumpArray(uuids);
    return true;
  }

  public static boolean clearUuidFilter() {
    uuidFilter = null;
    return true;
  }

  public static boolean hasUuidFilter() {
    return !StringUtil.isEmpty(uuidFilter);
  }

  public static String[] getUuidFilter() {
    return uuidFilter;
  }
}
