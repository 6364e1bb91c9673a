/*
 * Keeps a static list of scheduled tasks shared by its subclasses and reports its size. It also
 * tells whether a task is queued and whether any queued task has a given class.
 */
package jp.co.midavex.core;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {

    protected static List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();

    public static int getCount() {
        return tasks.size();
    }

    /**
     * Matches on the exact class name, so a subclass of clazz does not count; a null clazz gives
     * false.
     */
    public static synchronized boolean isRunning(Class clazz) {
        boolean ret = false;
        if (clazz == null) {

        } else {
            for (ScheduledTask task : tasks) {
                String className = task.getClass().getName();
                if (StringHelper.isSame(className, clazz.getName())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public static boolean isQueued(ScheduledTask task) {
        return tasks.contains(task);
    }
}
