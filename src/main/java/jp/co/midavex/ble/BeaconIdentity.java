package jp.co.midavex.ble;

import jp.co.sdk.core.AttributeMap;
import jp.co.sdk.core.StringUtil;

/**
 * Attribute map that can give a stable key for a beacon.
 */
public class BeaconIdentity extends AttributeMap {

  //-----------------------------------------------------------------------
  // Public functions
  //-----------------------------------------------------------------------

  public final String getBeaconKey() {
    return StringUtil.format("%s-%s-%s",
                              getString("uuid", ""),
                              getString("major", ""),
                              getString("minor", ""));
  }

}
