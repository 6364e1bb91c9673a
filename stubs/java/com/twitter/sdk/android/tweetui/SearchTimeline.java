// Stand-in for Twitter Kit's SearchTimeline, not served, and with no network here: a small
// replacement that runs the search query against the tweets shipped in stubs/resources/twitter/
// tweets.tsv (newest first) and answers on the main looper. Query syntax as Twitter search takes
// it: terms side by side must all match, OR between terms takes either, parentheses group,
// "quoted words" are one phrase, and a leading - excludes. Terms match the tweet text as
// case-insensitive substrings.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTimeline implements Timeline<Tweet> {
    private static final String TWEETS = "/twitter/tweets.tsv";
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|[()]|-(?=\\S)|[^\\s()\"]+");

    private final Predicate<String> query;

    SearchTimeline(String query) {
        this.query = new QueryParser(query).all();
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            if (query == null) {
                throw new IllegalStateException("query must not be null");
            }
            return new SearchTimeline(query);
        }
    }

    /** A test's own switch: while true, every search fails as it does without a network. */
    public static boolean offline = false;

    @Override
    public void next(Long sinceId, final Callback<TimelineResult<Tweet>> callback) {
        final List<Tweet> items = new ArrayList<Tweet>();
        TwitterException error = null;
        try {
            if (offline) {
                throw new IOException("no network");
            }
            for (Tweet tweet : readTweets()) {
                // Every match comes back in one page, while the real timeline returns at most its
                // page size per request.
                if ((sinceId == null || tweet.id > sinceId) && query.test(tweet.text.toLowerCase(Locale.ROOT))) {
                    items.add(tweet);
                }
            }
        } catch (IOException e) {
            error = new TwitterException("cannot read " + TWEETS, e);
        }
        final TwitterException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.failure(failure);
                } else {
                    callback.success(new Result<TimelineResult<Tweet>>(new TimelineResult<Tweet>(items), null));
                }
            }
        });
    }

    /** One tweet a line: id, created_at, user name, screen name, text, split by tabs; # comments. */
    private static List<Tweet> readTweets() throws IOException {
        List<Tweet> tweets = new ArrayList<Tweet>();
        InputStream in = SearchTimeline.class.getResourceAsStream(TWEETS);
        if (in == null) {
            throw new IOException(TWEETS + " is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", 5);
                tweets.add(new Tweet(Long.parseLong(f[0]), f[1], f[4], new User(f[2], f[3])));
            }
        }
        return tweets;
    }

    /** Turns the query into a test on a tweet's lower-cased text. */
    private static final class QueryParser {
        private final List<String> tokens = new ArrayList<String>();
        private int pos = 0;

        QueryParser(String query) {
            Matcher m = TOKEN.matcher(query);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        /** Terms side by side, up to a closing parenthesis or the end: each must match. */
        Predicate<String> all() {
            Predicate<String> p = text -> true;
            while (pos < tokens.size() && !tokens.get(pos).equals(")")) {
                p = p.and(any());
            }
            return p;
        }

        /** Terms joined by OR: one must match. */
        private Predicate<String> any() {
            Predicate<String> p = term();
            while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
                pos++;
                p = p.or(term());
            }
            return p;
        }

        private Predicate<String> term() {
            if (pos >= tokens.size()) {
                return text -> true;
            }
            String token = tokens.get(pos++);
            if (token.equals("-")) {
                return term().negate();
            }
            if (token.equals("(")) {
                Predicate<String> group = all();
                pos++;
                return group;
            }
            final String needle = (token.startsWith("\"") ? token.substring(1, token.length() - 1) : token)
                    .toLowerCase(Locale.ROOT);
            // A plain substring test, unlike Twitter search, which matches whole words: the term
            // cat matches "concatenate" here.
            return text -> text.contains(needle);
        }
    }
}
