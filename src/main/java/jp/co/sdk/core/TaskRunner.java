package jp.co.sdk.core;

import jp.co.midavex.core.ScheduledTask;
import jp.co.midavex.core.TaskQueue;
import jp.co.midavex.core.TaskRegistry;
import jp.co.midavex.core.ThreadLauncherChild;

/**
 * Runs tasks on threads of their own. A task stays queued until it has finished.
 */
public class TaskRunner extends ThreadLauncherChild {

  public static boolean executeTask(final ScheduledTask task) {
    // Mode 2 is "thread"; setting it also makes the task active.
    task.setMode(2);
    synchronized (TaskQueue.class) {
      tasks.add(task);
    }
    return TaskRegistry.schedule(task);
  }

  /**
   * Deactivates every queued task of the class, so its loop ends. False when there is none.
   */
  public static boolean cancel(final Class clazz) {
    boolean found = false;
    synchronized (TaskQueue.class) {
      for (ScheduledTask task : tasks) {
        if (task.getClass() == clazz) {
          task.setActive(false);
          found = true;
        }
      }
    }
    return found;
  }

}
