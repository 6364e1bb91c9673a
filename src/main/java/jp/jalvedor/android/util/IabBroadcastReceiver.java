/*
 * Forwards every broadcast it receives to a single listener without looking at the intent, so the
 * listener alone decides how to respond.
 */
package jp.jalvedor.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 購入情報更新の通知を受け取る
 * Registered for com.android.vending.billing.PURCHASES_UPDATED, which the store sends when the
 * purchases change outside the app.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    /**
     * Fixed at construction; the receiver has no other behaviour, and a null listener would fail
     * on the first broadcast.
     */
    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.receivedBroadcast();
    }
}
