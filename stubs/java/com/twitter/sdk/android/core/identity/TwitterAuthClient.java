// Stand-in for Twitter Kit's TwitterAuthClient. Sign-in services are not rebuilt: authorize makes
// a local TwitterSession, makes it the active session and reports success on the main looper.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        // Never fails and ignores the activity; the real client can report failure, for example
        // when the user cancels or a sign-in is already in progress.
        final TwitterSession session = new TwitterSession();
        Twitter.getSessionManager().setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<TwitterSession>(session, null));
            }
        });
    }

    /** No sign-in screen is started, so no result comes back to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
