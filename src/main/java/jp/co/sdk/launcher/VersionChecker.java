package jp.co.sdk.launcher;

import android.os.Build;

public class VersionChecker {

  /**
   * API 8 (FROYO) is the oldest with every call the SDK makes without a version check.
   */
  public static boolean isOsSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }

  /**
   * BLE scanning needs API 18.
   */
  public static boolean isJellyBeanMr2OrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

}
