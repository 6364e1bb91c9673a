/*
 * Receives Firebase instance ID token refresh callbacks and reads the current token from
 * FirebaseInstanceId into a local variable.
 */
package jp.jalvedor.android.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * トークンが更新されていた時のコールバック
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    }

}
