package jp.co.midavex.activation;

import jp.co.midavex.core.AppVersion;
import jp.co.midavex.core.Logger;
import jp.co.midavex.core.ScheduledTask;

/**
 * The SDK's licence check: the activation server decides, per app id, whether the SDK may run.
 */
public class Activation {

  public interface Callback {
    public void onResult(final boolean active);
  }

  /**
   * Asks the server once, on the task's thread, and reports its answer.
   */
  public static class Runner extends ScheduledTask {
    private final Callback callback;

    public Runner(final Callback callback) {
      this.callback = callback;
    }

    @Override
    public final void doWork() {
      String appId = AppVersion.getPackageName2();
      boolean active = ActivationServer.activate(appId);
      Logger.trace(this, "doWork", "'%s' is %s.", appId, active ? "active" : "refused");
      callback.onResult(active);
    }
  }

}
