package jp.co.midavex.wifi2;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.co.a.a.service.BaseService;
import jp.co.midavex.core.ApplicationHub;

/**
 * Scans for Wi-Fi access points when it starts.
 */
public class WifiService extends BaseService {

  /**
   * Starts the service when the device has Wi-Fi and it is on.
   */
  public static boolean start(final Context context) {
    WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (manager == null || !manager.isWifiEnabled()) {
      return false;
    }
    return ApplicationHub.startService(WifiService.class);
  }

  @Override
  public void start() {
    WifiManager manager = (WifiManager) ApplicationHub.getSystemService(Context.WIFI_SERVICE);
    if (manager != null) {
      manager.startScan();
    }
  }

  @Override
  public void stop() {
    // A scan holds nothing to release.
  }

}
