package jp.jalvedor.android.surface;

final class MainActivity$16$1 implements Runnable
{
    final MainActivity$16 this$1;
    
    MainActivity$16$1(final MainActivity$16 this$1) {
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
