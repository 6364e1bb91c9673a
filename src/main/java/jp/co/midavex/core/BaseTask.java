/*
 * A task contract whose run does nothing; subclasses supply doWork and the hooks that run before
 * and after it.
 */
package jp.co.midavex.core;

public abstract class BaseTask implements Runnable {

    @Override
    public void run() {

    }

    public abstract void doWork();

    protected abstract void beforeRun();

    protected abstract void afterRun();
}
