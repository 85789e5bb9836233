/*
 * Runs the service without a screen against the IRC server. join connects under a fresh nick into
 * a fresh channel held by an operator peer. around brackets an action between two operator marker
 * lines and returns the channel text between them, so each check sees only what that action
 * produced. check runs setup, action and cleanup with the setting on and then off, and expects the
 * line only when it is on. Other tests read the bundles the service broadcasts and the
 * notification manager.
 */
package chat.colombia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import chat.colombia.R;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;

import java.util.List;

import org.junit.Test;

/** The service alone against the IRC server: each setting on and off, blocked, favourite, ignored. */
public class ChatEventsTest extends ChatTest {
    String me;
    String chan;
    Peer op;
    /**
     * Counts markers so each one is unique within a test.
     */
    int marks;

    /** Connects the service and joins a channel that an operator peer holds. */
    void join() {
        me = newNick("ev");
        chan = "#" + newNick("c");
        // The operator peer joins and opers up before the service joins, so it can later send
        // KICK, MODE and KILL.
        op = peer(newNick("op"), "JOIN " + chan, "OPER relayoper relaypass");
        profile(me);
        binder.connect();
        until(chatsi::isConnected);
        binder.getConnection().getIrc().joinChannel(chan);
        until(() -> lines(chan).contains("Has entrado a la sala"));
    }

    /** The channel's lines between two marker messages of the operator, around the action. */
    String around(Runnable action) {
        String before = mark();
        action.run();
        String after = mark();
        String text = lines(chan);
        // The result starts at the opening marker and ends just before the closing one.
        return text.substring(text.indexOf(before), text.indexOf(after));
    }

    String mark() {
        // For example, the third call sends "marca3" and waits for "|marca3\n". The bar and
        // newline match the whole text part of a line in the lines output.
        String m = "|marca" + ++marks + "\n";
        op.act("PRIVMSG " + chan + " :" + m.substring(1, m.length() - 1));
        until(() -> lines(chan).contains(m));
        return m;
    }

    void check(int key, String line, Runnable setup, Runnable action, Runnable cleanup) {
        // The assertion message names the setting and its value, as in key=true.
        for (boolean on : new boolean[]{true, false}) {
            pref(key, on);
            setup.run();
            assertEquals(app.getString(key) + "=" + on, on, around(action).contains(line));
            cleanup.run();
        }
    }

    @Test
    public void channelLinesFollowTheirSettings() {
        join();
        String q = newNick("q");
        Peer p = peer(q);
        // Held in an array so the setup lambda can store the peer it creates.
        Peer[] quitter = new Peer[1];
        check(R.string.key_show_join, q + " ha entrado a la sala", () -> { }, () -> p.act("JOIN " + chan), () -> p.act("PART " + chan));
        check(R.string.key_show_partquit, q + " ha salido de la sala", () -> p.act("JOIN " + chan), () -> p.act("PART " + chan), () -> { });
        check(R.string.key_show_kicks, q + " fue expulsado por", () -> p.act("JOIN " + chan),
                () -> op.act("KICK " + chan + " " + q + " :fuera"), () -> { });
        check(R.string.key_show_info, "cambió el modo: +v " + q, () -> p.act("JOIN " + chan),
                () -> op.act("MODE " + chan + " +v " + q), () -> p.act("PART " + chan));
        check(R.string.key_show_bans, "cambió el modo: +b malo!*@*", () -> { },
                () -> op.act("MODE " + chan + " +b malo!*@*"), () -> op.act("MODE " + chan + " -b malo!*@*"));
        // A quit cannot be undone, so every run makes a new peer in setup and cleanup does
        // nothing.
        check(R.string.key_show_partquit, "se ha desconectado (Quit: adios)", () -> {
            quitter[0] = peer(newNick("x"), "JOIN " + chan);
        }, () -> quitter[0].act("QUIT :adios"), () -> { });
        check(R.string.key_show_changenick, " ahora es ", () -> p.act("JOIN " + chan),
                () -> p.act("NICK " + newNick("n")), () -> p.act("PART " + chan));
    }

    /** The bundles with the key that the service broadcast to the chat screen. */
    String bundles(String key) {
        StringBuilder b = new StringBuilder();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) {
            Bundle e = i.getExtras();
            if ("chat.colombia.bundle.send".equals(i.getAction()) && e != null && e.containsKey(key))
                b.append(e.get(key)).append('\n');
        }
        return b.toString();
    }

    @Test
    public void privateMessagesFollowBlockFavouriteAndIgnore() {
        join();
        // query blocked, favourite, ignored -> the line kept in its window, or what the screen is told
        Object[][] cases = {
                {false, false, false, "window"},
                {true, false, false, "chat_query"},
                {true, true, false, "window"},
                {false, false, true, null},
                {true, true, true, null},
        };
        for (Object[] c : cases) {
            // Each case uses a fresh nick because favourites and ignores added in earlier cases
            // are never removed. Blocked but favourite still reaches the window; ignored reaches
            // nothing whatever the other settings are.
            String from = newNick("pv");
            pref(R.string.key_query, (Boolean) c[0]);
            if ((Boolean) c[1]) new FavoriteStore().addFavorite(app, from);
            if ((Boolean) c[2]) new IgnoreStore().addIgnore(app, from);
            around(() -> peer(from).act("PRIVMSG " + me + " :hola"));
            // "window" when the private window holds exactly that one line, "chat_query" when a
            // bundle reports the nick, otherwise null.
            String told = lines(from).equals(from + "|hola\n") ? "window"
                    : bundles("chat_query").contains(from + "\n") ? "chat_query" : null;
            assertEquals(from + " " + java.util.Arrays.toString(c), c[3], told);
        }
    }

    @Test
    public void mentionsNotifyOnlyWithNotificationsOn() {
        join();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        pref(R.string.key_notification, false);
        around(() -> op.act("PRIVMSG " + chan + " :hola " + me));
        // The mention counts even with notifications off. The uppercased nick also counts, which
        // brings the counter to 2.
        assertEquals(1, chatsi.getWindow(chan).getCounter());
        assertEquals(null, shadowOf(nm).getNotification(ChatConnection.ALERT_ID));

        pref(R.string.key_notification, true);
        around(() -> op.act("PRIVMSG " + chan + " :otra vez " + me.toUpperCase()));
        assertEquals(2, chatsi.getWindow(chan).getCounter());
        assertTrue(shadowOf(nm).getNotification(ChatConnection.ALERT_ID) != null);
    }

    @Test
    public void nickServNoticesAndDisconnections() {
        join();
        binder.getConnection().getIrc().sendRaw("NS INFO " + op.nick);
        until(() -> lines("status").contains(" is not registered"));
        // NickServ replies go to status only. The chat_nickserv_mje bundle is sent only once
        // setNickServShown is true.
        assertEquals("", bundles("chat_nickserv"));
        chatsi.setNickServShown(true);
        binder.getConnection().getIrc().sendRaw("NS INFO " + op.nick);
        until(() -> bundles("chat_nickserv_mje").contains(op.nick + " is not registered"));

        // the user's own quit is no news; a kill while the session is wanted is
        chatsi.setConnectionWanted(false);
        // A quit while the connection is not wanted sends no chat_glined bundle. After
        // reconnecting with it wanted, the operator's KILL arrives with its reason.
        binder.getConnection().getIrc().quit();
        until(chatsi::isDisconnected);
        assertEquals("", bundles("chat_glined"));
        chatsi.setConnectionWanted(true);
        binder.connect();
        until(chatsi::isConnected);
        op.act("KILL " + binder.getConnection().getIrc().getNick() + " :spam");
        until(() -> bundles("chat_gline_reason").contains("Killed (" + op.nick + " (spam))"));
    }
}
