// Stand-in for Twitter Kit's Twitter kit (com.twitter.sdk.android), not served. Sign-in is plain:
// the session manager holds the local session that TwitterAuthClient.authorize makes.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public Twitter(TwitterAuthConfig authConfig) {
    }

    /**
     * Works without Fabric.with; the real one throws an IllegalStateException until the kit has
     * been started.
     */
    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
