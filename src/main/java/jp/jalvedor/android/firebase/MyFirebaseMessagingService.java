/*
 * Receives incoming Firebase Cloud Messaging messages and examines the sender, the data payload
 * when it has entries, and the notification body when a notification part is present.
 */
package jp.jalvedor.android.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * メッセージがきていた時のコールバック
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {

        new StringBuilder("onMessageReceived From: ").append(message.getFrom());

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            new StringBuilder("onMessageReceived Message data payload: ").append(message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // getNotification() returns null for data-only messages, so this check guards the
            // getBody() call.
            new StringBuilder("onMessageReceived Message Notification Body: ").append(message.getNotification().getBody());
        }

    }


}
