// Stand-in for Twitter Kit's Tweet model: the fields the timeline list shows.
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final long id;
    public final String createdAt;
    public final String text;
    public final User user;

    public Tweet(long id, String createdAt, String text, User user) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.user = user;
    }
}
