/*
 * Fixes run as beforeRun, then doWork, then afterRun; subclasses cannot override it.
 */
package jp.co.midavex.core;

public abstract class ScheduledTask extends TimedTask {

    @Override
    public final void run() {
        beforeRun();
        doWork();
        afterRun();
    }
}
