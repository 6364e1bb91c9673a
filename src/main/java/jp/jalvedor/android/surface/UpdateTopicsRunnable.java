package jp.jalvedor.android.surface;

import java.util.List;

final class UpdateTopicsRunnable implements Runnable
{
    final LoadTopicsThread this$1;
    final List val$items;
    
    UpdateTopicsRunnable(final LoadTopicsThread this$1, final List val$items) {
        this.this$1 = this$1;
        this.val$items = val$items;
    }
    
    /**
     * Runs on the handler's thread, so updateTopicsList receives the parsed list there.
     */
    @Override
    public final void run() {
        MainActivity.updateTopicsList(this$1.mainActivity, val$items);
    }
}
