/*
 * Starts a runnable on a new thread and returns true at once without waiting for it.
 */
package jp.co.midavex.core;

public class ThreadRunner extends TaskQueue {

    public static boolean startThread(Runnable r) {
        new Thread(r).start();
        return true;
    }
}
