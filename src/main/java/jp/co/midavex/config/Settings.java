package jp.co.midavex.config;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import jp.co.midavex.core.Logger;

/**
 * The SDK parameters, fetched as JSON. Until they load, or when they fail, the defaults hold.
 */
public class Settings {

  /**
   * Parameter files are fetched from here, this machine, in place of the host of the URL asked for.
   */
  public static String paramsUrl = "http://127.0.0.1:18765/params/";

  /**
   * Weakest RSSI, in dBm, of a beacon that is kept.
   */
  protected static int rssiLowerLimit = -100;

  public static int getRssiLowerLimit() {
    return rssiLowerLimit;
  }

  /**
   * Fetches the parameter file that the URL names and hands its text (null on failure) to the
   * handler, on the calling thread.
   */
  public void request(final String url, final ParamsHandler handler) {
    String text = null;
    try {
      InputStream in = new URL(paramsUrl + url.substring(url.lastIndexOf('/') + 1)).openStream();
      try {
        text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      Logger.warn(this, "request", "failed to fetch '%s'.", url);
    }
    handler.onResponse(text);
  }

  /**
   * Takes the parameters from JSON object text. False when the text is not one.
   */
  protected boolean load(final String text) {
    try {
      rssiLowerLimit = new JSONObject(text).optInt("rssi_lower_limit", rssiLowerLimit);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  //-----------------------------------------------------------------------
  // Inner classes
  //-----------------------------------------------------------------------

  public interface SettingsCallback {
    /**
     * json is false when the defaults apply.
     */
    public void onParamsLoaded(final boolean json);
  }

  public static class ParamsHandler {
    private final Settings settings;
    private final SettingsCallback callback;

    public ParamsHandler(final Settings settings, final SettingsCallback callback) {
      this.settings = settings;
      this.callback = callback;
    }

    public void onResponse(final String text) {
      callback.onParamsLoaded(settings.load(text));
    }
  }

}
