package chat.colombia.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.adapters.ChatPagerAdapter;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.core.ChatsiService;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ChatActivity bound to ChatsiService, connected to the IRC server of stubs/ when asked, and
 * peers: other IRC users that record what reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    protected Application app;
    protected ChatActivity activity;
    protected Chatsi chatsi;
    private ServiceController<ChatsiService> service;
    private final ArrayList<Peer> peers = new ArrayList<>();

    protected static class Peer extends PircBot {
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());

        Peer(String nick) {
            setName(nick);
            setMessageDelay(0);
        }

        @Override
        protected void onMessage(String channel, String sender, String login, String host, String text) {
            got.add(channel + " " + sender + ": " + text);
        }

        @Override
        protected void onPrivateMessage(String sender, String login, String host, String text) {
            got.add(sender + ": " + text);
        }

        @Override
        protected void onAction(String sender, String login, String host, String target, String action) {
            got.add("* " + sender + " " + action);
        }

        @Override
        protected void onNotice(String sender, String login, String host, String target, String notice) {
            got.add("-" + sender + "- " + notice);
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        assertTrue(new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start().waitFor() == 0);
    }

    protected void pref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    protected ChatActivity start(String nick, boolean connect) {
        app = RuntimeEnvironment.getApplication();
        Chatsi.instance = null;
        chatsi = Chatsi.getInstance();
        ChatActivity.chatsi = chatsi;
        chatsi.setProfileName(nick);
        chatsi.setUsername("Chatsi");
        chatsi.setPort(6667);

        service = Robolectric.buildService(ChatsiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatsiService.class), service.get().onBind(null));

        Intent intent = new Intent(app, ChatActivity.class);
        if (connect) {
            chatsi.setConnectionState(3);
            intent.putExtra("connect", true);
        }
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        if (connect)
            waitFor(() -> chatsi.isConnected());
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected Peer peer(String nick, String... channels) throws Exception {
        Peer bot = new Peer(nick);
        bot.connect("127.0.0.1", 9855);
        peers.add(bot);
        for (String channel : channels) {
            bot.joinChannel(channel);
            waitFor(() -> bot.getUsers(channel).length > 0);
        }
        return bot;
    }

    protected ChatPagerAdapter pages() {
        return (ChatPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    /** Types the text in the input and presses send. */
    protected void send(String text) {
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.fab_send).performClick();
        idle();
    }

    protected void join(String channel) {
        send("/join " + channel);
        waitFor(() -> pages().indexOf(channel) != -1);
    }

    /** The text of the window's lines as the page shows them. */
    protected List<String> lines(String window) {
        MessageAdapter adapter = pages().getMessageAdapter(window);
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            lines.add(adapter.getMessage(i).buildText(activity).toString().trim());
        return lines;
    }

    protected boolean shows(String window, String text) {
        for (String line : lines(window))
            if (line.contains(text))
                return true;
        return false;
    }

    protected static String notice() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : texts(toast.getView());
    }

    /** All the texts inside the view, one after the other. */
    protected static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The ListView that shows the window's lines. */
    protected ListView page(String window) {
        for (int i = 0; i < pager().getChildCount(); i++) {
            View child = pager().getChildAt(i);
            if (child instanceof ListView && ((ListView) child).getAdapter() == pages().getMessageAdapter(window))
                return (ListView) child;
        }
        throw new AssertionError("no page " + window);
    }

    @After
    public void tearDown() {
        for (PircBot bot : peers) {
            bot.disconnect();
            bot.dispose();
        }
        if (service != null)
            service.destroy();
    }
}
