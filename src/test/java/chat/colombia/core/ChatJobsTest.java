/*
 * Drives ChatActivity end to end against the IRC server and the ChatsiService set up by ChatTest.
 * Each test sets Chatsi's profile, builds the activity with the connect extra, and waits for
 * Chatsi to report a connection before acting. Peer clients on the same server play the other
 * users: they join, talk, kick, ban and kill. Each act returns only after the server has handled
 * it, so the next until waits only on the app. Results are read from the pager's message adapters
 * through page, from visible views through text, and from dialogs and notifications.
 */
package chat.colombia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.activity.MainActivity;
import chat.colombia.adapters.ChatPagerAdapter;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.message.ChatItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the chat screen with the real service against the real IRC server. */
public class ChatJobsTest extends ChatTest {
    /**
     * Set by open and replaced when a test rebuilds the screen; it drives the lifecycle (pause,
     * stop, destroy) of the activity it built.
     */
    ActivityController<ChatActivity> controller;
    ChatActivity activity;

    /** Opens the chat as the main screen's connect does and waits for the welcome. */
    void open(String nick, String... identify) {
        profile(nick, identify);
        // The connect extra matches the main screen's start of the chat, and setup takes the
        // activity through create, start and resume before returning.
        controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("connect", true)).setup();
        activity = controller.get();
        // until also hands the service each intent started for it, so a connect the activity asks
        // for is carried out while this waits.
        until(chatsi::isConnected);
    }

    /**
     * The adapter holds one page per window; its indexOf gives -1 when a window has no page, which
     * the kick test relies on.
     */
    ChatPagerAdapter pages() {
        return (ChatPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /** The lines shown on a page, "sender|text" each. */
    String page(String name) {
        // A window with no adapter yields an empty string, so page can be polled before its page
        // exists.
        MessageAdapter m = pages().getMessageAdapter(name);
        StringBuilder b = new StringBuilder();
        for (int i = 0; m != null && i < m.getCount(); i++)
            b.append(m.getMessage(i).getPrefix()).append('|').append(m.getMessage(i).getText()).append('\n');
        return b.toString();
    }

    void type(String text) {
        type(activity, R.id.input, text);
        click(activity, R.id.fab_send);
    }

    String text(int id) {
        TextView v = activity.findViewById(id);
        // A hidden view reads as empty, so a counter that is hidden counts as cleared whatever
        // text it still holds.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** Registers the nick with NickServ from another connection. */
    void register(String nick, String pass) {
        // The peer registers and then quits, waiting for the server's ERROR line, so the nick is
        // free for the app to take.
        Peer owner = peer(nick);
        owner.sendAndWait("NS REGISTER " + pass + " " + nick + "@correo.example", "registered");
        owner.act("QUIT");
    }

    void joinPage(String chan) {
        // The command goes through the input box and send button as a user would type it; the wait
        // ends once the pager has a page for the channel.
        type("/join " + chan);
        until(() -> pages().indexOf(chan) >= 0);
    }

    @Test
    public void connectShowsServerLinesAndNickServ() {
        String nick = newNick("reg");
        // The nick is registered before the app connects, so the app's registered-nick dialog has
        // a reason to appear.
        register(nick, "clave1");
        open(nick);
        // The welcome on the status page and the registered dialog must both appear within one
        // wait.
        until(() -> page("status").contains("Welcome") && dialogText().contains("El nick " + nick + " está registrado"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The account's lines go out after the welcome of the next connection
        chatsi.setLoginCommands(new ArrayList<>(Arrays.asList("PRIVMSG NICKSERV IDENTIFY " + nick + " clave1")));
        // idleFor advances the looper 3000 ms so the delayed reconnect can run before the poll
        // starts.
        activity.reconnectWithDelay();
        idleFor(3000);
        until(() -> page("status").contains("NickServ|You are now identified for"));
        assertTrue(chatsi.isConnected());
        // The dialog text is the assertion message, so a failure shows which dialog was left open.
        assertFalse(dialogText(), dialogText().contains("está registrado"));
    }

    @Test
    public void joinedChannelShowsTopicMessagesAndMentions() {
        String me = newNick("j");
        String chan = "#" + newNick("sala");
        // The peer joins and sets the topic before the app joins, so the topic is already set when
        // the app enters the channel.
        Peer b = peer(newNick("b"), "JOIN " + chan, "TOPIC " + chan + " :tema de prueba");
        open(me);
        joinPage(chan);
        until(() -> page(chan).contains("Tema de la sala: tema de prueba"));

        type("hola a todos");
        // Waiting on the peer's stream proves the line left the app; the app's own line is then
        // already on its page, checked with no wait.
        b.waitFor("PRIVMSG " + chan + " :hola a todos");
        assertTrue(page(chan).contains(me + "|hola a todos"));
        b.act("PRIVMSG " + chan + " :buenas");
        Peer c = peer(newNick("c"), "JOIN " + chan);
        // The peer's line and c's join notice must be adjacent, which checks their order and the
        // null prefix of notices.
        until(() -> page(chan).contains(b.nick + "|buenas\nnull|" + c.nick + " ha entrado a la sala"));

        // A mention while the status page is shown is counted until its page is selected
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(pages().indexOf("status"));
        b.act("PRIVMSG " + chan + " :" + me + " ven");
        // One mention gives "1" in the alerts view, and the line itself must also be on the
        // channel page.
        until(() -> text(R.id.alerts).equals("1") && page(chan).contains(b.nick + "|" + me + " ven"));
        pager.setCurrentItem(pages().indexOf(chan));
        // Selecting the channel page clears the count; an empty result also covers the alerts view
        // being hidden.
        until(() -> text(R.id.alerts).isEmpty());
    }

    @Test
    public void privateMessageOpensItsPage() {
        String me = newNick("p");
        open(me);
        // The peer is created after open, so it messages a nick that is already connected.
        Peer b = peer(newNick("b"));
        b.act("PRIVMSG " + me + " :hola privado");
        // A private message opens a page named after its sender.
        until(() -> page(b.nick).contains(b.nick + "|hola privado"));
        // The first line is counted, and its window in the badge and the windows dialog
        assertEquals("1 1", text(R.id.alerts) + " " + text(R.id.badge));
        // The windows dialog lists its title with the count 2, each window name in upper case, and
        // the unread count 1 of the private window.
        click(activity, R.id.badge_content);
        assertEquals(Arrays.asList("Ventanas (2)", "STATUS", b.nick.toUpperCase(), "1"), dialogTexts());
        dialog().dismiss();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(pages().indexOf(b.nick));
        type("hola de vuelta");
        b.waitFor("PRIVMSG " + b.nick + " :hola de vuelta");

        // A line sent while no chat screen exists shows once the chat is opened again
        controller.pause().stop().destroy();
        Peer c = peer(newNick("c"));
        c.act("PRIVMSG " + me + " :hola, ¿estás?");
        // lines reads Chatsi's pending queue, proving the service stored the line while no screen
        // existed to show it.
        until(() -> lines(c.nick).contains("hola, ¿estás?"));
        // Rebuilt without the connect extra, the activity shows the existing connection; the page
        // must hold exactly that one line, so it is not shown twice.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
        until(() -> page(c.nick).equals(c.nick + "|hola, ¿estás?\n"));
    }

    @Test
    public void kickBanAndKillShowTheirDialogs() {
        String me = newNick("k");
        String chan = "#" + newNick("sala");
        // OPER gives the peer the rights to kick, set bans and kill.
        Peer op = peer(newNick("op"), "JOIN " + chan, "OPER relayoper relaypass");
        open(me);
        joinPage(chan);

        op.act("KICK " + chan + " " + me + " :fuera de aqui");
        // A kick removes the channel's page and shows the reason in a dialog.
        until(() -> dialogText().contains("fuera de aqui") && pages().indexOf(chan) == -1);
        press(DialogInterface.BUTTON_POSITIVE);

        // The ban mask matches the app's nick from any user and host, so the next join is refused
        // and the ban dialog appears.
        op.act("MODE " + chan + " +b " + me + "!*@*");
        type("/join " + chan);
        until(() -> dialogText().contains(app.getString(R.string.dialog_ban_text)));
        press(DialogInterface.BUTTON_POSITIVE);

        // After the kill the dialog shows DESCONECTADO with the reason; pressing its negative
        // button must be followed by a new connection, as the final wait requires.
        op.act("KILL " + me + " :adios amigo");
        until(() -> dialogText().contains("DESCONECTADO") && dialogText().contains("adios amigo"));
        press(DialogInterface.BUTTON_NEGATIVE);
        until(chatsi::isConnected);
    }

    @Test
    public void nickChangeChannelListAndDisconnect() {
        String me = newNick("n");
        String other = newNick("r");
        String chan = "#" + newNick("lista");
        // other is registered so the nick dialog can take it with its password and identify.
        register(other, "clave2");
        // A peer stays in the channel so it still exists for /list to return.
        peer(newNick("l"), "JOIN " + chan);
        open(me);

        // /nick with no argument opens the nick dialog.
        type("/nick");
        android.app.Dialog d = dialog();
        ((EditText) d.findViewById(R.id.nicktext)).setText(other);
        // The checkbox is clicked before the password is filled, so the password goes with the new
        // nick.
        d.findViewById(R.id.checkBox).performClick();
        ((EditText) d.findViewById(R.id.passtext)).setText("clave2");
        d.findViewById(R.id.nickchange).performClick();
        // The profile nick view and NickServ's identified notice on the status page together prove
        // both the change and the login.
        until(() -> text(R.id.profileNick).equals(other) && page("status").contains("You are now identified for"));

        type("/list");
        until(() -> {
            // No dialog text means no list dialog yet, so the list is looked up only once one is
            // showing; the wait ends when a ChatItem's text equals the channel.
            ListView list = dialogText().isEmpty() ? null : dialog().findViewById(R.id.chanList);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
                if (((ChatItem) list.getAdapter().getItem(i)).getText().equals(chan)) return true;
            return false;
        });

        // After confirming, the activity starts MainActivity, finishes, and the binder's
        // connection goes down.
        activity.confirmDisconnect();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        until(() -> !binder.getConnection().isConnected());
    }

    @Test
    public void linesAndMentionsWhileAway() {
        String me = newNick("w");
        String chan = "#" + newNick("sala");
        Peer b = peer(newNick("b"), "JOIN " + chan);
        open(me);
        joinPage(chan);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the screen in the background, a line naming the nick must raise a notification
        // under ChatConnection.ALERT_ID.
        controller.pause().stop();
        b.act("PRIVMSG " + chan + " :mientras tanto, " + me);
        until(() -> shadowOf(nm).getNotification(ChatConnection.ALERT_ID) != null);
        // Back in front, the line received while away must be on the channel page.
        controller.start().resume();
        until(() -> page(chan).contains("mientras tanto, " + me));

        // Back on screen: mentions no longer notify
        nm.cancelAll();
        b.act("PRIVMSG " + chan + " :ya volviste, " + me);
        until(() -> page(chan).contains("ya volviste, " + me));
        // Notifications were cleared before the second mention, so any found here could only have
        // come from it.
        assertEquals(null, shadowOf(nm).getNotification(ChatConnection.ALERT_ID));
    }
}
