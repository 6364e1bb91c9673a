/*
 * Carries a list of RSS items from LoadTopicsThread to MainActivity.updateTopicsList as a posted
 * task, reading the activity through the thread's mainActivity field only when the task runs.
 */
package jp.jalvedor.android.surface;

import java.util.List;

import jp.jalvedor.android.http.RssItem;

final class UpdateTopicsRunnable implements Runnable
{
    final LoadTopicsThread thread;
    final List<RssItem> items;
    
    UpdateTopicsRunnable(final LoadTopicsThread thread, final List<RssItem> items) {
        this.thread = thread;
        this.items = items;
    }
    
    /**
     * Runs on the handler's thread, so updateTopicsList receives the parsed list there.
     */
    @Override
    public final void run() {
        MainActivity.updateTopicsList(thread.mainActivity, items);
    }
}
