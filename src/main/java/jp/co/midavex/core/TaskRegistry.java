package jp.co.midavex.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 2 ("thread") tasks: each queued task runs on a thread of its own.
 */
public class TaskRegistry extends ThreadLauncherChild {

    /** Tasks waiting for ThreadPool.start to give them a thread. */
    protected static List<ScheduledTask> pending = new ArrayList<ScheduledTask>();

    /**
     * Runs the task (again) on a new thread.
     */
    public static boolean schedule(ScheduledTask task) {
        synchronized (TaskQueue.class) {
            pending.add(task);
        }
        return ThreadPool.start();
    }

    /**
     * TimedTask hands a finished task here: it leaves the queue and is not run again.
     */
    public static boolean release(ScheduledTask task) {
        synchronized (TaskQueue.class) {
            return tasks.remove(task);
        }
    }
}
