package jp.co.midavex.core;

public abstract class TimedTask extends TaskTiming {

    /**
     * A negative value means run once. Otherwise it is the delay passed when rescheduling.
     */
    protected int repeatDelay = -1;

    @Override
    protected final void beforeRun() {
        super.beforeRun();
        // Logs every hundredth run (100, 200 and so on) and never at 0.
        if (count % 100 == 0 && count > 0) {
            Logger.debug(this, "execute", "running as %s, '%d' times.", mode == 1 ? "handler" : "thread", count);
        }
    }

    @Override
    protected final void afterRun() {
        super.afterRun();
        // A task that is not repeatable or no longer active goes to finish instead of being
        // rescheduled, and so does one with an unknown mode.
        boolean repeatable = repeatDelay >= 0;
        if (repeatable == false) {
            finish();
        } else if (isActive() == false) {
            finish();
        } else if (isHandlerMode()) {
            TaskDispatcher.postDelayed((ScheduledTask) this, repeatDelay);
        } else if (isThreadMode()) {
            TimerHelper.sleep(repeatDelay);
            TaskRegistry.schedule((ScheduledTask) this);
        } else {
            Logger.error(this, "end", "invalid type.");
            finish();
        }
    }

    /**
     * Ends the task: mode 1 hands it to the dispatcher, mode 2 to the registry, and both drop it
     * from the queue, so it does not run again; mode 2 then starts the pool. Any other mode does
     * nothing.
     */
    private void finish() {
        if (isHandlerMode()) {
            TaskDispatcher.release((ScheduledTask) this);
        } else if (isThreadMode()) {
            TaskRegistry.release((ScheduledTask) this);
            ThreadPool.start();
        }
    }
}
