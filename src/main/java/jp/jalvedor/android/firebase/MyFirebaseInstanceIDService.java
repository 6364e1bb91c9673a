package jp.jalvedor.android.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.c_2;

/**
 * トークンが更新されていた時のコールバック
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Runs when the instance ID token changes.
     */
    @Override
    public final void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        c_2 tokenInfo = instanceId.d();
        // The null check comes first, so b() on tokenInfo is never reached with a missing token.
        if (tokenInfo == null || tokenInfo.b(instanceId.c.b())) {
            instanceId.b();
        }
        // Still null-guarded, because instanceId.b() does not reassign the local tokenInfo.
        if (tokenInfo != null) {
            String refreshedToken = tokenInfo.a;
        }
    }

}
