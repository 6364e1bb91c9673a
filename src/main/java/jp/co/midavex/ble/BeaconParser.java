/*
 * Turns a raw advertisement into a beacon record holding uuid, major, minor, power, rssi and a
 * seconds timestamp, then stores it only if it passes the uuid filter and the signal limit.
 */
package jp.co.midavex.ble;

import jp.co.midavex.core.ValueUtil;

public class BeaconParser extends BeaconFilter {
  
  //-----------------------------------------------------------------------
  // Private functions
  //-----------------------------------------------------------------------
  
  private static String toHex(final byte b) {
    int unsigned = b & 0xFF;
    String hexString = Integer.toString(unsigned, 16);
    // Pads to two digits: byte -1 masks to 255 and gives ff; byte 10 gives a, padded to 0a.
    if (unsigned < 16) {
      return '0' + hexString;
    } else {
      return hexString;
    }
  }
  
  //-----------------------------------------------------------------------
  // Protected functions
  //-----------------------------------------------------------------------

  protected static boolean parseAdvertisement(final byte[] scanData, final int rssi) {
    // Bytes 9 to 24 form the 16-byte uuid, written as lowercase hex grouped 4-2-2-2-6 bytes;
    // callers must pass at least 30 bytes.
    String uuid = toHex(scanData[9]) +
                  toHex(scanData[10]) +
                  toHex(scanData[11]) +
                  toHex(scanData[12]) +
                  "-" +
                  toHex(scanData[13]) +
                  toHex(scanData[14]) +
                  "-" +
                  toHex(scanData[15]) +
                  toHex(scanData[16]) +
                  "-" +
                  toHex(scanData[17]) +
                  toHex(scanData[18]) +
                  "-" +
                  toHex(scanData[19]) +
                  toHex(scanData[20]) +
                  toHex(scanData[21]) +
                  toHex(scanData[22]) +
                  toHex(scanData[23]) +
                  toHex(scanData[24]);
    // Big-endian: bytes 0x01 and 0x02 give 1*256 + 2 = 258.
    int major = ((scanData[25] & 0xFF) * 256) + (scanData[26] & 0xFF);
    int minor = ((scanData[27] & 0xFF) * 256) + (scanData[28] & 0xFF);
    // Power is kept as a two-character hex string, not as a signed number.
    String power = toHex(scanData[29]);
    
    IBeaconScanner beacon;
    
    beacon = new IBeaconScanner();
    beacon.putString("uuid", uuid);
    beacon.putInt("major", major);
    beacon.putInt("minor", minor);
    beacon.putString("power", power);
    beacon.putInt("rssi", rssi);
    beacon.putLong("unixtime", System.currentTimeMillis() / 1000);
    
    if (matchesUuidFilter(beacon)) {
      // The rssi is read back from the record and falls back to 0 when missing, null or not a
      // float.
      float rssiValue = !beacon.containsKey("rssi") ? 0.0f :
                beacon.get("rssi") == null ? 0.0f :
                !ValueUtil.ValueParser.isFloat(beacon.get("rssi")) ? 0.0f :
                ValueUtil.ValueParser.toFloat(beacon.get("rssi"));
      if (isAboveRssiLimit(rssiValue)) {
        return addBeacon(beacon);
      } else {
        // skip this beacon.
      }
    } else {
      // skip this beacon.
    }
    // Skipped beacons also return true, and addBeacon always returns true, so callers cannot tell
    // stored from dropped.
    return true;
  }

}
