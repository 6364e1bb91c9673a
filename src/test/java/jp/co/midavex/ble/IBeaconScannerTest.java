/*
 * Feeds two fake advertisements into the one LE scan callback and checks through the listener that
 * only the one matching the UUID filter is found, then updated, then lost once its time is moved
 * back; stopping the scan must remove the callback and end the ping task.
 */
package jp.co.midavex.ble;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.sdk.core.ContextHolder;
import jp.co.sdk.core.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IBeaconScannerTest {

  private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Pads a fixed 9-byte header with zeros to 30 bytes; bytes 9 to 24 become uuidStart plus 0 to
   * 15, so 0xa0 gives a0 through af, the filtered UUID, while 0xb0 gives one the filter rejects.
   */
  private static byte[] advertisement(int uuidStart) {
    byte[] record = {2, 1, 6, 26, -1, 0x4C, 0x00, 0x02, 0x15};
    record = Arrays.copyOf(record, 30);
    for (int i = 0; i < 16; i++) {
      record[9 + i] = (byte) (uuidStart + i);
    }
    // With bytes 25 and 26 at 1 and 2, byte 28 at 7 and byte 29 at 0xc5, the test expects the key
    // to end in -258-7 and the power to read c5.
    record[25] = 1;
    record[26] = 2;
    record[28] = 7;
    record[29] = (byte) 0xc5;
    return record;
  }

  /**
   * Polls up to 50 times at 100 ms, idling the main looper each round so posted listener calls
   * run, and fails listing the events seen so far.
   */
  private void await(String event) throws InterruptedException {
    for (int i = 0; i < 50 && !events.contains(event); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(events.toString(), events.contains(event));
  }

  @Test
  public void scanReportsFilteredBeaconsFoundUpdatedAndLost() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    ContextHolder.setContext(app);
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    IBeaconScanner.setListener(new IBeaconScanner.ScanListener() {
      public void onFound(IBeaconScanner[] beacons) {
        IBeaconScanner b = beacons[0];
        events.add("found " + b.getBeaconKey() + " " + b.getString("power", "") + " " + b.getInt("rssi"));
      }
      public void onUpdated(IBeaconScanner[] beacons) {
        events.add("updated " + beacons.length);
      }
      public void onLost(IBeaconScanner[] beacons) {
        events.add("lost " + beacons.length);
      }
    });
    IBeaconScanner.setUuidFilter(new String[] {"A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF"});

    assertTrue(IBeaconScanner.startScan());
    BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
    callback.onLeScan(null, -60, advertisement(0xa0));
    callback.onLeScan(null, -60, advertisement(0xb0));
    await("found a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf-258-7 c5 -60");
    await("updated 1");
    IBeaconScanner beacon = IBeaconScanner.getAllBeacons()[0];
    // Moving the beacon's unixtime back by 31 is what brings the lost event awaited next.
    beacon.putLong("unixtime", beacon.getLong("unixtime") - 31);
    await("lost 1");

    assertTrue(IBeaconScanner.stopScan());
    assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    // The ping task may still be ending after stopScan, so this waits up to about 3 seconds before
    // the check.
    for (int i = 0; i < 30 && TaskRunner.isRunning(PingScheduler.PingTask.class); i++) {
      Thread.sleep(100);
    }
    assertFalse(TaskRunner.isRunning(PingScheduler.PingTask.class));
  }
}
