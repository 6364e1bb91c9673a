package jp.jalvedor.android.surface;

import java.util.TimerTask;

final class MainActivity$16 extends TimerTask
{
    final MainActivity mainActivity;
    
    MainActivity$16(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    /**
     * Moves from the Timer thread to timerHandler, which then cancels and clears the timer.
     */
    @Override
    public final void run() {
        this.mainActivity.timerHandler.post(new MainActivity$16$1(this));
    }
}
