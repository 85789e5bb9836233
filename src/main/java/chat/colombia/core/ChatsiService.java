/*
 * Android service that owns one ChatConnection and one ChatBinder, created together in onCreate
 * and handed to every client through onBind. Start commands either promote it to the foreground
 * with a notification or acknowledge mentions, and onDestroy closes the connection before leaving
 * the foreground.
 */
package chat.colombia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import chat.colombia.R;

/**
 * Keeps the chat connection while the app runs. "chat.colombia.service.foreground" puts it in the
 * foreground; "chat.colombia.service.ack_new_mentions" marks the mentions of the window named in
 * "chat.colombia.service.ack_convtitle" as read.
 */
public class ChatsiService extends Service {
    private ChatConnection connection;
    private ChatBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        connection = new ChatConnection(this);
        binder = new ChatBinder(connection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; the action then stays null and no branch matches.
        String action = intent != null ? intent.getAction() : null;

        if ("chat.colombia.service.foreground".equals(action)) {
            startForeground(ChatConnection.FOREGROUND_ID,
                    connection.buildNotification(getString(R.string.app_name), "Chat en curso"));
        } else if ("chat.colombia.service.ack_new_mentions".equals(action)) {
            connection.ackMentions(intent.getStringExtra("chat.colombia.service.ack_convtitle"));
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        connection.close();
        stopForeground(true);
        super.onDestroy();
    }
}
