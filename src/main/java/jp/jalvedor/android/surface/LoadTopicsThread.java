/*
 * Background thread that downloads and parses the RSS feed at the url_topics_rss string, then
 * posts the parsed items to the activity's handler so UpdateTopicsRunnable applies them on that
 * handler's thread.
 */
package jp.jalvedor.android.surface;

import java.util.List;

import jp.jalvedor.android.http.RssItem;
import jp.jalvedor.android.http.RssParse;
import jp.jalvedor.android.railwaymap.R;

final class LoadTopicsThread extends Thread
{
    final MainActivity mainActivity;
    
    LoadTopicsThread(final MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }
    
    @Override
    public final void run() {
        try {
            final List<RssItem> items = RssParse.parseRss(RssParse.openRssStream(this.mainActivity.getResources().getString(R.string.url_topics_rss)));
            this.mainActivity.handler.post(new UpdateTopicsRunnable(this, items));
        }
        catch (Exception e) {
            String.format("loadTopicsUpdateNum error=%s", e.getMessage());
        }
    }
}
