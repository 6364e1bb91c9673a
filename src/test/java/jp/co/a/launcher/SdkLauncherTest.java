/*
 * Starts the SDK with all Bluetooth, Wi-Fi and location permissions granted, checks that the
 * activation runner is queued, waits for it to finish and then checks that no service was started.
 */
package jp.co.a.launcher;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import jp.co.midavex.activation.Activation;
import jp.co.midavex.core.TaskQueue;
import jp.co.sdk.core.ContextHolder;
import jp.co.sdk.core.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkLauncherTest {

  @Test
  public void refusedActivationStartsNoService() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION,
                                   ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE, CHANGE_WIFI_STATE);
    // Holding the queue's lock keeps the finished runner queued until it is checked.
    synchronized (TaskQueue.class) {
      SdkLauncher.start(app);
      assertSame(app, ContextHolder.getContext());
      // While the lock is held the runner stays listed, so this check cannot race its completion.
      assertTrue(TaskRunner.isRunning(Activation.Runner.class));
    }
    // Once the lock is released, polls up to 50 times at 100 ms, about 5 seconds, for the runner
    // to leave the queue.
    for (int i = 0; i < 50 && TaskRunner.isRunning(Activation.Runner.class); i++) {
      Thread.sleep(100);
    }
    assertFalse(TaskRunner.isRunning(Activation.Runner.class));
    // Runs posted main-thread work first so that any service start it makes is recorded before the
    // check.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
  }
}
