/*
 * Receives BLE scan results and passes only records with the expected beacon prefix on to the
 * parser.
 */
package jp.co.midavex.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BeaconScanCallback extends BeaconParser implements BluetoothAdapter.LeScanCallback {
  
  //-----------------------------------------------------------------------
  // Protected member variables
  //-----------------------------------------------------------------------

  protected static BeaconScanCallback callback = new BeaconScanCallback();
  
  //-----------------------------------------------------------------------
  // LeScanCallback methods
  //-----------------------------------------------------------------------

  @Override
  public void onLeScan(final BluetoothDevice device,
                       final int rssi,
                       final byte[] scanRecord) {
    // At least 30 bytes keeps the parser's reads up to byte 29 in bounds, and bytes 5 to 8 must
    // equal these four values; each is below 0x80, so comparing the signed bytes with int literals
    // works without masking.
    if (scanRecord.length >= 30 &&
        scanRecord[5] == 0x4C &&
        scanRecord[6] == 0x00 &&
        scanRecord[7] == 0x02 &&
        scanRecord[8] == 0x15) {
      parseAdvertisement(scanRecord, rssi);
    }
  }

}
