/*
 * Runs one PircBot session at a time and turns its callbacks into window lines, notifications and
 * app-private broadcasts. Bot callbacks run on PircBot's threads. They only post a Message holding
 * an event code, the Bot's generation tag and string arguments. handleMessage runs on the main
 * looper and drops messages whose tag is not the current generation. connect and close raise
 * generation before the old Bot is closed on a worker thread, so late events of a replaced session
 * are discarded. Lines reach windows through add, which broadcasts the changed window; events
 * meant for dialogs go out as bundles through sendBundle.
 */
package chat.colombia.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.message.ChatIntents;
import chat.colombia.message.ChatItem;
import chat.colombia.message.ChatMessage;
import chat.colombia.message.MessageQueue;
import chat.colombia.prefs.AppSettings;
import chat.colombia.prefs.ChannelStore;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;

import org.jibble.pircbot.Colors;
import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.ReplyConstants;
import org.jibble.pircbot.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The connection ChatsiService keeps: one IRC session at a time, whose events become lines in the
 * Chatsi windows and broadcasts to the chat screen. The session's threads hand every event to the
 * main thread, where the windows are touched.
 */
public class ChatConnection implements Handler.Callback {
    /**
     * Values of Message.what; each Bot callback packs its arguments as a String[] in the order
     * handleMessage reads them.
     */
    private static final int CONNECTED = 1, FAILED = 2, DISCONNECTED = 3, SERVER = 4, LISTED = 5,
            MESSAGE = 6, PRIVATE = 7, ACTION = 8, NOTICE = 9, JOIN = 10, PART = 11, QUIT = 12,
            NICK = 13, KICK = 14, TOPIC = 15, MODE = 16;
    private static final String CHANNEL_ID = "chat";
    /**
     * ALERT_ID is shared by every mention and private alert, so a new alert replaces the one
     * already shown.
     */
    static final int FOREGROUND_ID = 1;
    static final int ALERT_ID = 2;

    private final Context context;
    private final Handler handler;
    private final ArrayList<ChatItem> channelList = new ArrayList<>();
    /**
     * Read by Bot threads as well as the main thread, hence volatile; a Bot whose tag differs
     * belongs to a replaced session.
     */
    private volatile int generation = 0;
    /**
     * The current session; each connect replaces it with a new Bot rather than reusing it.
     */
    private Bot bot;
    private IrcSession irc;

    public ChatConnection(Context context) {
        this.context = context;
        // Bound to the main looper, so handleMessage runs on the main thread whichever thread
        // posts.
        this.handler = new Handler(Looper.getMainLooper(), this);
        // A generation-0 Bot exists before any connect, so isConnected and getIrc never meet a
        // null field.
        this.bot = new Bot(generation);
        this.irc = new IrcSession(bot);
    }

    public IrcSession getIrc() {
        return irc;
    }

    public boolean isConnected() {
        return bot.isConnected();
    }

    public void sendBroadcast(Intent intent) {
        // Delivered only inside this package and only to receivers holding ChatIntents.PERMISSION.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, ChatIntents.PERMISSION);
    }

    /**
     * The chat screen takes the events: the lines kept while no screen had them go to its pages,
     * and its alerts are cleared.
     */
    public void setListener(ChatUiListener listener) {
        // Each window with pending lines gets its own broadcast; windows without pending lines
        // send nothing.
        for (MessageQueue window : Chatsi.getInstance().getWindows()) {
            if (window.hasPending())
                sendBroadcast(ChatIntents.create("chat.colombia.conversation.message", window.getName()));
        }

        notificationManager().cancel(ALERT_ID);
    }

    /**
     * The chat screen went away; while Chatsi says no screen is shown (setChatShown), mentions and
     * private messages notify.
     */
    public void detach() {
    }

    /**
     * The chat screen lets go of the connection and its alerts.
     */
    public void disconnect() {
        notificationManager().cancel(ALERT_ID);
    }

    /**
     * The service shows no ads: nothing to hide.
     */
    public void hideAd() {
    }

    /**
     * Drops the current session, if any, and opens a new one to Chatsi's server in the background.
     */
    void connect() {
        // The order matters: generation is raised and the fields replaced before the thread
        // starts, so every later event of the old Bot fails the tag test in handleMessage.
        final Bot old = bot;
        final Bot next = new Bot(++generation);
        bot = next;
        irc = new IrcSession(next);
        // State 1 is set at once; onConnected later sets 2, and a failure or disconnection sets 0.
        Chatsi.getInstance().setConnectionState(1);

        new Thread(new Runnable() {
            public void run() {
                // Close and open run in this order on one worker thread, because PircBot's connect
                // blocks on the network.
                old.close();
                next.open(Chatsi.getInstance());
            }
        }).start();
    }

    /**
     * Ends the session when the service stops; its remaining events are dropped.
     */
    void close() {
        final Bot old = bot;
        // Raising generation without a new Bot makes every later event of the current one be
        // dropped, its disconnection included.
        generation++;
        notificationManager().cancel(ALERT_ID);

        new Thread(new Runnable() {
            public void run() {
                old.close();
            }
        }).start();
    }

    /**
     * The window's mentions were read: its counter restarts and the screen gets the new total.
     */
    void ackMentions(String title) {
        // A null or unknown title still sends the total, so the screen gets a fresh count.
        MessageQueue window = title == null ? null : Chatsi.getInstance().getWindow(title);

        if (window != null)
            window.resetCounter();

        sendMentions();
    }

    Notification buildNotification(String title, String text) {
        // Channels exist only from Android O on; creating the same id again only updates its name,
        // so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = new Intent(context, ChatActivity.class);
        // SINGLE_TOP reuses a ChatActivity already on top instead of stacking another one.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.a_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Events of an older generation are dropped; returning true marks the message handled
        // either way.
        if (msg.arg1 != generation)
            return true;

        // Empty for CONNECTED, which sends no arguments.
        String[] args = (String[]) msg.obj;
        Chatsi chatsi = Chatsi.getInstance();
        AppSettings settings = new AppSettings(context);
        // Read from the current Bot, the one that posted the message, since the tags matched.
        String me = bot.getNick();

        switch (msg.what) {
            case CONNECTED:
                onConnected(chatsi, me);
                break;
            case FAILED:
            case DISCONNECTED:
                chatsi.setConnectionState(0);
                // args[0] is the last ERROR text from the server, or the exception message on
                // failure; either can be null.
                String reason = args[0] != null ? args[0] : "Se perdió la conexión con el servidor.";
                status((msg.what == FAILED ? "No se pudo conectar: " : "Desconectado: ") + reason,
                        R.drawable.a_warning, 0xFFCC0000);

                // The connection is still wanted: the user did not ask for this disconnection
                if (chatsi.isConnectionWanted())
                    sendBundle(bundle("chat_glined", reason, "chat_gline_reason", reason));
                break;
            case SERVER:
                // args[0] is the numeric reply code as text, as Bot.onServerResponse sends it.
                onServerLine(Integer.parseInt(args[0]), args[1]);
                break;
            case LISTED:
                // Collected between RPL_LISTSTART and RPL_LISTEND; onServerLine broadcasts the
                // whole list at the end.
                channelList.add(new ChatItem(args[0], Integer.parseInt(args[1])));
                break;
            case MESSAGE:
                // MESSAGE args are channel, sender and text; lines from ignored senders are
                // dropped.
                if (!isIgnored(args[1]))
                    onChannelMessage(chatsi, me, args[0], args[1], args[2]);
                break;
            case PRIVATE:
                if (!isIgnored(args[0]))
                    onPrivate(chatsi, settings, args[0], new ChatMessage(args[1], args[0]), args[1]);
                break;
            case ACTION:
                if (!isIgnored(args[1])) {
                    // The action becomes one line, "nick text", e.g. "Ana saluda". A '#' target
                    // goes to that channel; any other target goes to the sender's private window.
                    ChatMessage line = line(args[1] + " " + args[2], R.drawable.a_info, 0xFF9C27B0);

                    if (args[0].startsWith("#"))
                        add(args[0], line);
                    else
                        onPrivate(chatsi, settings, args[1], line, args[2]);
                }
                break;
            case NOTICE:
                // NickServ notices are handled even when that nick is ignored; other notices land
                // in the status window.
                if ("nickserv".equalsIgnoreCase(args[0]))
                    onNickServ(chatsi, me, args[1]);
                else if (!isIgnored(args[0]))
                    status("-" + args[0] + "- " + args[1], R.drawable.a_ok, 0xFF9C27B0);
                break;
            case JOIN:
                // Our own join opens the channel's window only once; a rejoin just adds the line.
                if (args[1].equalsIgnoreCase(me)) {
                    if (chatsi.getWindow(args[0]) == null) {
                        chatsi.addWindow(new MessageQueue.UsersQueue(args[0]));
                        sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", args[0].toLowerCase()));
                    }
                    add(args[0], line("Has entrado a la sala " + args[0], R.drawable.a_ok, 0xFF4CAF50));
                } else if (settings.isShowJoin()) {
                    add(args[0], line(args[1] + " ha entrado a la sala", R.drawable.a_ok, 0xFF4CAF50));
                }
                break;
            case PART:
                // Leaving a channel ourselves only broadcasts the removal; the window is not taken
                // out of Chatsi here.
                if (args[1].equalsIgnoreCase(me)) {
                    if (chatsi.getWindow(args[0]) != null)
                        sendBroadcast(ChatIntents.create("chat.colombia.conversation.remove", args[0].toLowerCase()));
                } else if (settings.isShowPartquit()) {
                    add(args[0], line(args[1] + " ha salido de la sala", R.drawable.a_warning, 0xFFE37300));
                }
                break;
            case QUIT:
                if (settings.isShowPartquit()) {
                    // From index 2 on, args hold the channels the nick was in, captured in
                    // handleLine; if it shared none of ours, nothing is shown.
                    for (int i = 2; i < args.length; i++)
                        add(args[i], line(args[0] + " se ha desconectado (" + args[1] + ")", R.drawable.a_warning, 0xFFE37300));
                }
                break;
            case NICK:
                // Our own change is recognised by the new nick equalling the current one, compared
                // with case.
                if (args[1].equals(me)) {
                    status("Ahora eres " + me, R.drawable.a_info, 0xFF2962FF);
                    sendBundle(bundle("chat_changenick", me, "chat_changenick_mje", me));
                } else if (settings.isShowChangenick()) {
                    // The channels come from channelsOf(newNick), looked up after the rename.
                    for (int i = 2; i < args.length; i++)
                        add(args[i], line(args[0] + " ahora es " + args[1], R.drawable.a_info, 0xFF2962FF));
                }
                break;
            case KICK:
                // KICK args are channel, kicker, kicked nick and reason; being kicked ourselves
                // goes to the screen as a bundle instead of a line.
                if (args[2].equalsIgnoreCase(me)) {
                    sendBundle(bundle("chat_kick", args[0], "chat_kick_chan", args[0], "chat_kick_reason", args[3]));
                } else if (settings.isShowKicks()) {
                    add(args[0], line(args[2] + " fue expulsado por " + args[1] + " (" + args[3] + ")",
                            R.drawable.a_warning, 0xFFCC0000));
                }
                break;
            case TOPIC:
                // args[3] is non-null only for a topic changed live; otherwise it is the topic
                // reported for the channel.
                String topic = args[3] != null ? args[2] + " cambió el tema: " + args[1] : "Tema de la sala: " + args[1];
                sendBundle(bundle("chat_topic", args[0], "chat_topic_mje", topic, "chat_topic_chan", args[0]));
                break;
            case MODE:
                // Only the first word of the mode is checked, so "+b nick" counts as a ban and "+v
                // nick" does not; a b anywhere in that word counts.
                boolean ban = args[2].split(" ")[0].indexOf('b') >= 0;

                if (ban ? settings.isShowBans() : settings.isShowInfo())
                    add(args[0], line(args[1] + " cambió el modo: " + args[2], ban ? R.drawable.a_warning : R.drawable.a_info,
                            ban ? 0xFFCC0000 : 0xFF00838F));
                break;
        }

        return true;
    }

    /**
     * After the welcome: the account's lines as they are, then the saved channels.
     */
    private void onConnected(Chatsi chatsi, String me) {
        chatsi.setConnectionState(2);

        // Each login line goes out raw and unchanged, before any channel is joined.
        if (chatsi.getLoginCommands() != null) {
            for (String line : chatsi.getLoginCommands())
                irc.sendRaw(line);
        }

        ArrayList<String> channels = new ChannelStore().loadChannels(context);

        if (channels != null) {
            // Saved names may lack the '#': "amigos" is joined as "#amigos".
            for (String channel : channels)
                irc.joinChannel(channel.startsWith("#") ? channel : "#" + channel);
        }

        sendBundle(bundle("chat_login", me, "chat_login_mje", "Conectado como " + me));
    }

    private void onServerLine(int code, String response) {
        switch (code) {
            // A new LIST answer starts from an empty list.
            case ReplyConstants.RPL_LISTSTART:
                channelList.clear();
                return;
            case ReplyConstants.RPL_LISTEND:
                Bundle b = bundle("chat_channel_list", "");
                // A copy goes out, so the next LISTSTART can clear channelList without touching
                // what was sent.
                b.putParcelableArrayList("chat_channel_item", new ArrayList<>(channelList));
                sendBundle(b);
                return;
            case ReplyConstants.RPL_LIST:
            case ReplyConstants.RPL_TOPIC:
            case ReplyConstants.RPL_TOPICINFO:
            case ReplyConstants.RPL_NAMREPLY:
            case ReplyConstants.RPL_ENDOFNAMES:
                // These replies are consumed silently; codes not listed fall through to the status
                // window.
                return;
            case ReplyConstants.ERR_BANNEDFROMCHAN:
                // The second word of the response is the channel, after our own nick.
                sendBundle(bundle("chat_ban", "", "chat_ban_chan", response.split(" ")[1]));
                break;
            case ReplyConstants.ERR_NICKNAMEINUSE:
                sendBundle(bundle("chat_alert", "", "chat_alert_mje",
                        "El nick " + response.split(" ")[1] + " ya está en uso."));
                break;
        }

        // The own nick goes first; the colon that starts the last parameter is dropped
        String text = response.substring(response.indexOf(' ') + 1).replaceFirst("(^| ):", "$1");
        // Example: "Ana #sala :No such channel" is shown as "#sala No such channel".
        status(text, -1, -1);
    }

    private void onChannelMessage(Chatsi chatsi, String me, String channel, String sender, String text) {
        // Any occurrence of our nick counts, ignoring case, so "Ana" also matches inside "Anabel".
        boolean mention = text.toLowerCase().contains(me.toLowerCase());
        ChatMessage line = new ChatMessage(text, sender, mention ? 1 : 0);

        if (mention)
            line.setTextColor(0xFFCC0000);

        // An alert happens only when the channel has an open window that took the line.
        if (add(channel, line) && mention)
            alert(chatsi, chatsi.getWindow(channel), sender + " (" + channel + ")", text);
    }

    /**
     * Private lines: dropped while private messages are blocked, unless the sender is a favourite;
     * the first one of a nick opens its window here, so that it is counted and kept while no chat
     * screen exists.
     */
    private void onPrivate(Chatsi chatsi, AppSettings settings, String sender, ChatMessage line, String text) {
        String title = sender.toLowerCase();

        // Favourites are looked up by the lower-cased nick, the same form used for window titles.
        if (settings.isQueryBlocked() && !FavoriteStore.isFavorite(title, context)) {
            sendBundle(bundle("chat_query", title, "chat_query_mje",
                    sender + " intentó enviarte un mensaje privado, pero los tienes bloqueados."));
            return;
        }

        // Window titles are lower-cased, so "Ana" and "ana" share one window.
        if (chatsi.getWindow(title) == null) {
            chatsi.addWindow(new MessageQueue.UserQueue(title));
            sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", title));
        }

        add(title, line);
        // Every private line alerts, not only the ones that mention our nick.
        alert(chatsi, chatsi.getWindow(title), sender, text);
    }

    private void onNickServ(Chatsi chatsi, String me, String notice) {
        String text = Colors.removeFormattingAndColors(notice);
        // The raw notice, colours included, is kept in the status window; the tests below use the
        // stripped text.
        add("status", new ChatMessage(notice, "NickServ"));

        // Below, String.valueOf turns a null command list into "null", which never contains the
        // IDENTIFY text, so the warning is sent.
        if (text.startsWith("This nickname is registered")) {
            // Not when the session's own lines identify this nick: NickServ's answer to them follows
            if (!String.valueOf(chatsi.getLoginCommands()).toUpperCase().contains(" IDENTIFY " + me.toUpperCase() + " "))
                sendBundle(bundle("chat_nickserv", me, "chat_nickserv_mje", "El nick " + me
                        + " está registrado. Si es tuyo, identifícate con su contraseña; si no, cámbialo."));
        } else if (chatsi.isNickServShown()) {
            // With isNickServShown on, every other notice goes to the screen, so the identified
            // and wrong-password cases apply only when it is off.
            sendBundle(bundle("chat_nickserv", me, "chat_nickserv_mje", text));
        } else if (text.startsWith("You are now identified")) {
            sendBundle(bundle("chat_snack", me, "chat_snack_mje", "Te has identificado como " + me));
        } else if (text.startsWith("Invalid password")) {
            sendBundle(bundle("chat_alert", me, "chat_alert_mje", "La contraseña del nick no es correcta."));
        }
    }

    /**
     * A mention or private line: counted unless its window is the one on screen, and notified
     * while no chat screen is shown.
     */
    private void alert(Chatsi chatsi, MessageQueue window, String title, String text) {
        boolean shown = chatsi.isChatShown();

        // Counted when no chat screen is shown or another window is current; a null window is
        // never counted.
        if (window != null && (!shown || !window.getName().equalsIgnoreCase(chatsi.getCurrentWindow()))) {
            window.incrementCounter();
            sendMentions();
        }

        AppSettings settings = new AppSettings(context);

        if (!shown && settings.isNotification()) {
            Notification n = buildNotification(title, text);
            // Sound, vibration and lights are each added only when their setting is on; the result
            // is 0 if none is.
            n.defaults = (settings.isSoundHighlight() ? Notification.DEFAULT_SOUND : 0)
                    | (settings.isVibrateHighlight() ? Notification.DEFAULT_VIBRATE : 0)
                    | (settings.isLedHighlight() ? Notification.DEFAULT_LIGHTS : 0);
            // Tapping the notification dismisses it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager().notify(ALERT_ID, n);
        }
    }

    /**
     * Sums the counters of all windows and broadcasts the total.
     */
    private void sendMentions() {
        int mentions = 0;

        for (MessageQueue window : Chatsi.getInstance().getWindows())
            mentions += window.getCounter();

        Bundle b = new Bundle();
        b.putInt("chat_mentions", mentions);
        sendBundle(b);
    }

    private ChatMessage line(String text, int icon, int color) {
        ChatMessage line = new ChatMessage(text);
        line.setIconRes(icon);
        line.setTextColor(color);
        return line;
    }

    private void status(String text, int icon, int color) {
        add("status", line(text, icon, color));
    }

    /**
     * Adds the line to an open window and tells the screen; false when no such window is open.
     */
    private boolean add(String title, ChatMessage line) {
        MessageQueue window = Chatsi.getInstance().getWindow(title);

        if (window == null)
            return false;

        window.addMessage(line);
        // Broadcasts the window's stored name, not the title passed in.
        sendBroadcast(ChatIntents.create("chat.colombia.conversation.message", window.getName()));
        return true;
    }

    private boolean isIgnored(String nick) {
        // Ignore entries are looked up by the lower-cased nick.
        return IgnoreStore.isIgnored(nick.toLowerCase(), context);
    }

    private static Bundle bundle(String... pairs) {
        Bundle b = new Bundle();

        // Arguments must come as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2)
            b.putString(pairs[i], pairs[i + 1]);

        return b;
    }

    private void sendBundle(Bundle b) {
        sendBroadcast(ChatIntents.create("chat.colombia.bundle.send", b));
    }

    /**
     * One IRC session; it only passes its events on, tagged with the generation it belongs to.
     */
    private class Bot extends PircBot {
        /**
         * The generation this Bot was made for; every message it posts carries it in arg1.
         */
        private final int tag;
        /**
         * Text of the last ERROR line, sent with DISCONNECTED; null if none came.
         */
        private String error;
        /**
         * Channels of the nick in the QUIT being handled, set in handleLine just before PircBot
         * calls onQuit.
         */
        private String[] quitChannels = new String[0];

        Bot(int tag) {
            this.tag = tag;
        }

        void open(Chatsi chatsi) {
            try {
                setName(chatsi.getProfileName());
                // The app's name as the user name, in the characters an ident takes
                setLogin(chatsi.getUsername().replaceAll("[^A-Za-z0-9]", ""));
                setVersion(chatsi.getProfileExtra());
                setAutoNickChange(true);
                // 50 ms between outgoing lines.
                setMessageDelay(50);
                setEncoding("UTF-8");
                // Blocks until registration succeeds or fails; the third argument is sent as the
                // server password.
                connect(chatsi.getServer(), chatsi.getPort(), chatsi.getProfileStatus());
                // A newer session was asked for while this one connected
                if (tag != generation)
                    close();
            } catch (Exception e) {
                // Any failure becomes a FAILED event; its message can be null.
                send(FAILED, e.getMessage());
            }
        }

        void close() {
            try {
                // quitServer is sent only when connected; dispose then stops the bot's threads.
                if (isConnected())
                    quitServer();
                dispose();
            } catch (Exception ignored) {
                // A session that never connected has no threads to stop
            }
        }

        private void send(int what, String... args) {
            // The tag goes in arg1 and the arguments in obj, which is where handleMessage reads
            // them.
            handler.obtainMessage(what, tag, 0, args).sendToTarget();
        }

        /**
         * The channels where the nick is, taken before a QUIT removes it from them.
         */
        private String[] channelsOf(String nick) {
            ArrayList<String> found = new ArrayList<>();

            // Uses PircBot's own user lists, so it finds the nick only in channels we are in.
            for (String channel : getChannels()) {
                for (User user : getUsers(channel)) {
                    if (user.getNick().equalsIgnoreCase(nick))
                        found.add(channel);
                }
            }

            return found.toArray(new String[0]);
        }

        private String[] join(String[] head, String[] tail) {
            // Example: {nick, reason} joined with {#a, #b} gives {nick, reason, #a, #b}.
            String[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }

        @Override
        protected void handleLine(String line) {
            // At most three parts: prefix, command and rest; ":Ana!u@h QUIT :bye" splits into
            // ":Ana!u@h", "QUIT" and ":bye".
            String[] parts = line.split(" ", 3);

            // ERROR lines have no prefix, so the command is the first word, and the text after the
            // first colon is saved for onDisconnect. For QUIT the channels are taken now, because
            // super.handleLine removes the nick from them before onQuit runs.
            if (parts[0].equals("ERROR") && parts.length > 1)
                error = line.substring(line.indexOf(':') + 1);
            else if (parts.length > 1 && parts[1].equals("QUIT"))
                quitChannels = channelsOf(parts[0].substring(1).split("!")[0]);
            else if (parts.length > 2 && parts[1].equals("MODE"))
                // "+v :nick" as the server sends it; the bot reads the nick without the colon
                line = parts[0] + " MODE " + parts[2].replace(" :", " ");

            // Always passed on after any rewrite, so PircBot still tracks users and fires its
            // callbacks.
            super.handleLine(line);
        }

        @Override
        protected void onConnect() {
            send(CONNECTED);
        }

        @Override
        protected void onDisconnect() {
            // error is what the last ERROR line left, possibly null.
            send(DISCONNECTED, error);
        }

        @Override
        protected void onServerResponse(int code, String response) {
            send(SERVER, String.valueOf(code), response);
        }

        @Override
        protected void onChannelInfo(String channel, int userCount, String topic) {
            // Sent for each RPL_LIST reply; the topic is not passed on.
            send(LISTED, channel, String.valueOf(userCount));
        }

        @Override
        protected void onMessage(String channel, String sender, String login, String hostname, String message) {
            send(MESSAGE, channel, sender, message);
        }

        @Override
        protected void onPrivateMessage(String sender, String login, String hostname, String message) {
            send(PRIVATE, sender, message);
        }

        @Override
        protected void onAction(String sender, String login, String hostname, String target, String action) {
            // Target comes first, so handleMessage can tell a channel action by its '#'.
            send(ACTION, target, sender, action);
        }

        @Override
        protected void onNotice(String sourceNick, String login, String hostname, String target, String notice) {
            send(NOTICE, sourceNick, notice);
        }

        @Override
        protected void onJoin(String channel, String sender, String login, String hostname) {
            send(JOIN, channel, sender);
        }

        @Override
        protected void onPart(String channel, String sender, String login, String hostname) {
            send(PART, channel, sender);
        }

        @Override
        protected void onQuit(String sourceNick, String login, String hostname, String reason) {
            send(QUIT, join(new String[]{sourceNick, reason}, quitChannels));
        }

        @Override
        protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
            // channelsOf runs with the new nick, which PircBot's lists already hold when this
            // callback fires.
            send(NICK, join(new String[]{oldNick, newNick}, channelsOf(newNick)));
        }

        @Override
        protected void onKick(String channel, String kickerNick, String login, String hostname,
                              String recipientNick, String reason) {
            send(KICK, channel, kickerNick, recipientNick, reason);
        }

        @Override
        protected void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
            // A null fourth slot marks a topic that was reported rather than changed.
            send(TOPIC, channel, topic, setBy, changed ? "changed" : null);
        }

        @Override
        protected void onMode(String channel, String sourceNick, String login, String hostname, String mode) {
            send(MODE, channel, sourceNick, mode);
        }
    }
}
