/*
 * Holds the run count, active flag and mode that the task subclasses read. setMode starts a fresh
 * series of runs: it marks the task active and resets count to 0, which beforeRun then increments
 * before each doWork.
 */
package jp.co.midavex.core;

public abstract class TaskState extends BaseTask {

    protected long count = 0;           // increment before run.
    protected boolean active = false;   // return on timed out, or stop calling.
    /**
     * Mode 1 means handler and mode 2 means thread; any other value matches neither.
     */
    protected int mode = 0;

    public final void setMode(int mode) {
        this.mode = mode;
        this.active = true;
        this.count = 0;
    }

    public final void setActive(boolean val) {
        active = val;
    }

    @Override
    protected void beforeRun() {
        ++count;
    }

    @Override
    protected void afterRun() {

    }

    protected final boolean isHandlerMode() {
        return mode == 1;
    }

    protected final boolean isThreadMode() {
        return mode == 2;
    }

    public final boolean isActive() {
        return active;
    }
}
