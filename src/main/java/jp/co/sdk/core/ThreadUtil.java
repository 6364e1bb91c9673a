package jp.co.sdk.core;

public class ThreadUtil {

  public static void sleep(final int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

}
