/*
 * Callbacks keyed by a window's title or nick; the receiver only drives the three window calls and
 * always passes select as false.
 */
package chat.colombia.core;

/**
 * Conversation events: ChatEventReceiver delivers the service's conversation broadcasts here, and
 * TabAdapter calls it from the list of open windows.
 */
public interface ChatEventListener {
    void flushPending(String target);

    void onConversationAdded(String title);

    void closeConversation(String title, boolean select);

    void selectPage(int page);

    void onUserBlocked(String nick);
}
