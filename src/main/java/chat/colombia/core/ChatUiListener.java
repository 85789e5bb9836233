/*
 * Callbacks that the page and user-list adapters make on the chat screen, plus access to the
 * service binder through getService.
 */
package chat.colombia.core;

/**
 * The chat screen as the adapters of its pages and user list see it; the service's connection
 * holds it while the screen is shown.
 */
public interface ChatUiListener {
    ChatBinder getService();

    void onNickSelected(String nick);

    void onNickClicked(String nick);

    void onUrlClicked(String text);

    void onProfileRequested(String nick);
}
