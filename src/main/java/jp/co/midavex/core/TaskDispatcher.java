package jp.co.midavex.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Mode 1 ("handler") tasks, run on the main thread.
 */
public final class TaskDispatcher {

    public static boolean postDelayed(ScheduledTask task, int ms) {
        return new Handler(Looper.getMainLooper()).postDelayed(task, ms);
    }

    /**
     * TimedTask hands a finished task here: it leaves the queue and is not run again.
     */
    public static boolean release(ScheduledTask task) {
        return TaskRegistry.release(task);
    }
}
