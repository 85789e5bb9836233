/*
 * Receives conversation broadcasts, reads the action and the window title, and forwards them to
 * the listener given at construction. Each recognised action maps to exactly one listener call.
 */
package chat.colombia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the conversation broadcasts into listener calls; the window's name comes in the
 * "chat_conversation" extra.
 */
public class ChatEventReceiver extends BroadcastReceiver {
    private final ChatEventListener listener;

    public ChatEventReceiver(ChatEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String title = intent.getStringExtra("chat_conversation");

        // A broadcast missing either the action or the title is dropped before any listener call.
        if (action == null || title == null)
            return;

        // Unknown actions fall through the switch and are ignored, and a removal closes the window
        // without selecting it.
        switch (action) {
            case "chat.colombia.conversation.message":
                listener.flushPending(title);
                break;
            case "chat.colombia.conversation.new":
                listener.onConversationAdded(title);
                break;
            case "chat.colombia.conversation.remove":
                listener.closeConversation(title, false);
                break;
        }
    }
}
