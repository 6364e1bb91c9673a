package jp.co.midavex.beacon;

import android.content.Context;

import jp.co.a.a.service.BaseService;
import jp.co.midavex.ble.IBeaconScanner;
import jp.co.midavex.core.ApplicationHub;

/**
 * Scans for iBeacons while it runs.
 */
public class iBeaconService extends BaseService {

  public static boolean start(final Context context) {
    return ApplicationHub.startService(iBeaconService.class);
  }

  @Override
  public void start() {
    IBeaconScanner.startScan();
  }

  @Override
  public void stop() {
    IBeaconScanner.stopScan();
  }

}
