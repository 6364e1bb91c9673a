package jp.jalvedor.android.surface;

final class ClearBackPressTimerRunnable implements Runnable
{
    final BackPressTimerTask this$1;
    
    ClearBackPressTimerRunnable(final BackPressTimerTask this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        // The null check lets a repeated run skip work; setting the field to null marks the timer
        // as stopped.
        if (this.this$1.mainActivity.timer != null) {
            this.this$1.mainActivity.timer.cancel();
            this.this$1.mainActivity.timer.purge();
            this.this$1.mainActivity.timer = null;
        }
    }
}
