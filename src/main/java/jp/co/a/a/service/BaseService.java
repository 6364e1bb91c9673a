/*
 * Base for the SDK's Android services: the lifecycle callbacks log entry and exit and hand the
 * real work to the subclass's start and stop. onCreate first makes sure the shared ContextHolder
 * has a context, so code run from start can read it even if nothing set it earlier. Binding
 * returns a fresh LocalBinder that carries no methods.
 */
package jp.co.a.a.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import jp.co.sdk.core.ContextHolder;
import jp.co.midavex.core.Logger;

public abstract class BaseService extends Service {

  protected Context context = null;

  @Override
  public void onCreate() {
    super.onCreate();
    // The holder is filled only when empty, so a context set earlier, such as by the launcher, is
    // kept.
    if (!ContextHolder.hasContext()) {
      ContextHolder.setContext(getBaseContext());
      Logger.trace(this,
                    "onCreate",
                    "Resource does not have context.");
    }
    Logger.trace(this, "onCreate", "begin.");
    start();
    Logger.trace(this, "onCreate", "end.");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.trace(this, "onDestroy", "begin.");
    stop();
    Logger.trace(this, "onDestroy", "end.");
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.trace(this, "onBind", "begin.");
    Logger.trace(this, "onBind", "service is now started.");
    Logger.trace(this, "onBind", "end.");
    return new LocalBinder();
  }

  @Override
  public void onRebind(Intent intent) {
    Logger.trace(this, "onRebind", "begin.");
    Logger.trace(this, "onRebind", "service is already started.");
    Logger.trace(this, "onRebind", "end.");
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.trace(this, "onUnbind", "begin.");
    Logger.trace(this, "onUnbind", "end");
    // Returning true asks Android to call onRebind, not onBind, when clients bind again later.
    return true;
  }
  
  //-------------------------------------------------------------------------
  // Abstract methods
  //-------------------------------------------------------------------------

  public abstract void start();
  public abstract void stop();
  
  //-------------------------------------------------------------------------
  // Inner classes
  //-------------------------------------------------------------------------
  
  public final class LocalBinder extends Binder {
  }
}
