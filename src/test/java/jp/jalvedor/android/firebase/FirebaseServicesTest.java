/*
 * Starts each Firebase service once under Robolectric with the intent action it handles; the
 * refresh run must leave an instance token, and the message run passes if it completes without
 * throwing.
 */
package jp.jalvedor.android.firebase;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    @Test
    public void tokenRefreshAndMessageReceiptRunThroughTheServices() {
        // startCommand passes no flags and start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        assertNotNull(FirebaseInstanceId.getInstance().getToken());
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/news").putExtra("gcm.notification.body", "New maps").putExtra("topic", "maps"))
                .create().startCommand(0, 1);
    }
}
