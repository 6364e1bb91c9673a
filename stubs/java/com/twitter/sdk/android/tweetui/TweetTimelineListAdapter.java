// Stand-in for Twitter Kit's TweetTimelineListAdapter, not served: a list adapter that loads the
// timeline's newest page itself when it is made, as the real one does, and shows each tweet as
// one plain text row (author, date, text).
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private List<Tweet> tweets = new ArrayList<Tweet>();

    TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline) {
        this.context = context;
        // Only this newest page is ever fetched; the real adapter also loads older pages as the
        // list nears its end and can refresh.
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                tweets = result.data.items;
                notifyDataSetChanged();
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public TweetTimelineListAdapter build() {
            if (timeline == null) {
                throw new IllegalArgumentException("Must provide a Timeline");
            }
            return new TweetTimelineListAdapter(context, timeline);
        }
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Tweet tweet = tweets.get(position);
        row.setText(tweet.user.name + " @" + tweet.user.screenName + " · " + tweet.createdAt + "\n" + tweet.text);
        return row;
    }
}
