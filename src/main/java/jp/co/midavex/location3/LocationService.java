package jp.co.midavex.location3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.format.DateUtils;

import jp.co.a.a.service.BaseService;
import jp.co.midavex.core.ApplicationHub;
import jp.co.midavex.core.Logger;

/**
 * Follows the network location while it runs. SdkLauncher starts it only with location
 * permission.
 */
@SuppressLint("MissingPermission")
public class LocationService extends BaseService implements LocationListener {

  private LocationManager manager = null;

  @Override
  public void start() {
    manager = (LocationManager) ApplicationHub.getSystemService(Context.LOCATION_SERVICE);
    if (manager != null) {
      manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, DateUtils.MINUTE_IN_MILLIS, 0, this);
    }
  }

  @Override
  public void stop() {
    if (manager != null) {
      manager.removeUpdates(this);
    }
  }

  @Override
  public void onLocationChanged(final Location location) {
    Logger.trace(this, "onLocationChanged", "%f, %f", location.getLatitude(), location.getLongitude());
  }

}
