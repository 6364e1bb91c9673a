// Stand-in for Firebase's FirebaseInstanceId (push service; plain): the token is made locally, a
// random id kept in this install's preferences. As with the real one, getToken is null until the
// instance-id service has run and made it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private SharedPreferences preferences;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        // Reading a null token starts nothing here; the real getToken also begins making a token
        // in the background.
        return preferences == null ? null : preferences.getString("token", null);
    }

    /** Called by the instance-id service with its context: makes the token once per install. */
    synchronized void makeToken(Context context) {
        preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        if (!preferences.contains("token")) {
            preferences.edit().putString("token", UUID.randomUUID().toString()).apply();
        }
    }
}
