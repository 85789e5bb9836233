/*
 * Binder returned to bound clients; it exposes the single ChatConnection and lets them start a
 * fresh session through it.
 */
package chat.colombia.core;

import android.os.Binder;

/**
 * What ChatsiService hands to a bound screen: the connection it keeps.
 */
public class ChatBinder extends Binder {
    private final ChatConnection connection;

    public ChatBinder(ChatConnection connection) {
        this.connection = connection;
    }

    /**
     * Opens a new IRC session in the background, dropping the current one first.
     */
    public void connect() {
        connection.connect();
    }

    public ChatConnection getConnection() {
        return connection;
    }
}
