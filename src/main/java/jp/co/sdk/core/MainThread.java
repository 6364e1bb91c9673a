package jp.co.sdk.core;

import android.os.Handler;
import android.os.Looper;

public class MainThread {

  public static boolean post(final Runnable runnable) {
    return new Handler(Looper.getMainLooper()).post(runnable);
  }

}
