/*
 * Adds a timeout measured from the first run. beforeRun records startTime only once, and setMode
 * does not reset it, so the timeout keeps counting across mode changes.
 */
package jp.co.midavex.core;

public abstract class TaskTiming extends TaskState {

    protected long startTime = -1;
    /**
     * -1 means unset; a timeout of -1 turns the check in afterRun off.
     */
    protected long timeout = -1;

    @Override
    protected void beforeRun() {
        super.beforeRun();
        if (startTime <= -1) {
            startTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void afterRun() {
        super.afterRun();
        boolean enabled = this.timeout > -1;
        if (enabled && isActive()) {
            // With startTime 1000 and timeout 500, a run ending after 1500 deactivates the task.
            boolean timedOut = System.currentTimeMillis() > this.timeout + this.startTime;
            if (timedOut) {
                Logger.debug(this, "onTimeout", "runnable is timeout.");
            }
            this.setActive(timedOut == false);
        }
    }

}
