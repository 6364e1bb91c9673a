package jp.co.midavex.core;

/**
 * Declares the hooks, while run does nothing until a subclass sequences them.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {

    }

    public abstract void doWork();

    protected abstract void beforeRun();

    protected abstract void afterRun();
}
