// Stand-in for Twitter Kit's Timeline: a source of tweets read a page at a time.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

/**
 * Only next is declared; the real interface also has previous(maxId) for older pages.
 */
public interface Timeline<T> {
    /** The page of items newer than sinceId, or the newest page when sinceId is null. */
    void next(Long sinceId, Callback<TimelineResult<T>> callback);
}
