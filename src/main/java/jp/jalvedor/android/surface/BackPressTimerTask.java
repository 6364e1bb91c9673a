/*
 * Runs on the timer's own thread and passes the clearing of the activity's timer to timerHandler
 * by posting a ClearBackPressTimerRunnable there.
 */
package jp.jalvedor.android.surface;

import java.util.TimerTask;

final class BackPressTimerTask extends TimerTask
{
    final MainActivity mainActivity;
    
    BackPressTimerTask(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void run() {
        this.mainActivity.timerHandler.post(new ClearBackPressTimerRunnable(this));
    }
}
