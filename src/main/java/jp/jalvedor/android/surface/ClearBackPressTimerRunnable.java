/*
 * Cancels, purges and nulls the activity's timer on the handler thread that BackPressTimerTask
 * posts it to; the null check makes a repeated or late run do nothing.
 */
package jp.jalvedor.android.surface;

final class ClearBackPressTimerRunnable implements Runnable
{
    final BackPressTimerTask task;
    
    ClearBackPressTimerRunnable(final BackPressTimerTask task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        if (this.task.mainActivity.timer != null) {
            this.task.mainActivity.timer.cancel();
            this.task.mainActivity.timer.purge();
            this.task.mainActivity.timer = null;
        }
    }
}
