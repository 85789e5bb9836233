/*
 * Single callback through which BundleReceiver delivers a broadcast's extras.
 */
package chat.colombia.core;

import android.os.Bundle;

/**
 * Receives the extras of each "chat.colombia.bundle.send" broadcast through BundleReceiver.
 */
public interface ChatBundleListener {
    void handleEvent(Bundle extras);
}
