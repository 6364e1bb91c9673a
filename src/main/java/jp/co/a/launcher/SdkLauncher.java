/*
 * Boots the SDK from one context in a fixed order: OS support check, storing the context, an
 * activation check run through TaskRunner, a parameter request once activated, and finally
 * starting the location, Wi-Fi and iBeacon parts that have their permissions. Each step runs from
 * the callback of the one before, so nothing starts when the OS is unsupported or activation
 * reports false. The three parts are checked independently; one being denied does not stop the
 * others.
 */
package jp.co.a.launcher;

import android.content.Context;

import jp.co.midavex.activation.Activation;
import jp.co.midavex.beacon.iBeaconService;
import jp.co.midavex.config.Settings;
import jp.co.midavex.location3.LocationService;
import jp.co.midavex.wifi2.WifiService;
import jp.co.midavex.core.AppVersion;
import jp.co.sdk.core.ContextHolder;
import jp.co.midavex.core.Logger;
import jp.co.sdk.core.StringUtil;
import jp.co.sdk.core.TaskRunner;
import jp.co.sdk.launcher.VersionChecker;
import jp.co.a.a.permission.PermissionHelper;
import jp.co.a.a.service.ServiceMarker;

public class SdkLauncher extends LauncherBase {
  
  public static void start(final Context context) {
    Logger.info(SdkLauncher.class,
                "start",
                "midavex is started.");
    
    if (!VersionChecker.isOsSupported()) {
      Logger.info(SdkLauncher.class,
                  "start",
                  "android os is too old.");
      return;
    }
    
    // Stored before any callback runs, since the permission checks read their context from
    // ContextHolder and return false without it.
    ContextHolder.setContext(context);
    
    Settings.SettingsCallback settingsCallback = new Settings.SettingsCallback() {
      @Override
      public final void onParamsLoaded(final boolean json) {
        String msg = json ? "json" : "default";
        
        Logger.info(SdkLauncher.class,
                    "onMidaVexParam",
                    "params status is '%s'.",
                    msg);
        // Each part follows only its own permission; the json flag is only logged and does not
        // change which parts start.
        if (PermissionHelper.hasLocationPermission()) {
          ServiceMarker.startService(LocationService.class);
        } else {
          Logger.trace(this,
                       "onMidaVexParam",
                       "location permission is denied.");
        }
        if (PermissionHelper.hasWifiPermission()) {
          WifiService.start(context);
        } else {
          Logger.trace(this,
                       "onMidaVexParam",
                       "wifi permission is denied.");
        }
        // iBeacon scanning relies on the LE scan callback added in API 18 (JELLY_BEAN_MR2), so
        // older releases skip it before any permission check.
        if (!VersionChecker.isJellyBeanMr2OrLater()) {
          Logger.trace(this,
                       "onMidaVexParam",
                       "build version is not after JELLY_BEAN_MR2.");
        } else {
          if (PermissionHelper.hasBluetoothPermission()) {
            iBeaconService.start(context);
          } else {
            Logger.trace(this,
                         "onMidaVexParam",
                         "bluetooth permission is denied.");
          }
        }
      }
    };
    Activation.Callback activationCallback = new Activation.Callback() {
      @Override
      public final void onResult(final boolean active) {
        if (!active) {
          Logger.trace(this,
                       "onActivate",
                       "active is 'false'.");
        } else {
          Logger.trace(this,
                       "onActivate",
                       "activate is 'true'.");
          Settings s = new Settings();
          if (settingsCallback == null) {
            Logger.error(s,
                         "getMidaVexParam",
                         "cb is null.");
          } else {
            // The parameter file name is built from the package name and a fixed string; the
            // ParamsHandler is given the settings callback that starts the services.
            s.request(StringUtil.format("https://params-app.example/android-%s-%s.json",
                                        AppVersion.getPackageName2(),
                                        "3.0.7"),
                      new Settings.ParamsHandler(s, settingsCallback));
          }
        }
      }
    };
    // The services start only from the callbacks, never directly within start itself.
    TaskRunner.executeTask(new Activation.Runner(activationCallback));
  }

}
