package jp.co.midavex.core;

public class ThreadPool extends TaskRegistry {

    /**
     * Starts a thread for each pending task.
     */
    public static boolean start() {
        synchronized (TaskQueue.class) {
            for (ScheduledTask task : pending) {
                startThread(task);
            }
            pending.clear();
        }
        return true;
    }
}
