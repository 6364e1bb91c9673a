// Stand-in for Twitter Kit's TwitterAuthConfig: the app's key and secret, which the plain sign-in
// does not use.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
