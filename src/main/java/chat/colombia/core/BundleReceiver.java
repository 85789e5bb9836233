/*
 * Broadcast receiver that forwards the extras of one action to a ChatBundleListener and ignores
 * every other action.
 */
package chat.colombia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the extras of each "chat.colombia.bundle.send" broadcast to the listener.
 */
public class BundleReceiver extends BroadcastReceiver {
    private final ChatBundleListener listener;

    public BundleReceiver(ChatBundleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant comes first, so a null action just fails the test; the extras passed on can
        // be null.
        if ("chat.colombia.bundle.send".equals(intent.getAction()))
            listener.handleEvent(intent.getExtras());
    }
}
