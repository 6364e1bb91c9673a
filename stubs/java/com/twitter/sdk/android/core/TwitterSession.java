// Stand-in for Twitter Kit's TwitterSession: a signed-in user's session, made locally by the plain
// sign-in.
package com.twitter.sdk.android.core;

public class TwitterSession {
}
