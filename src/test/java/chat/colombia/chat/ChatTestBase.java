package chat.colombia.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;


import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.adapters.ChatPagerAdapter;
import chat.colombia.core.ChatsiService;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Starts ChatActivity bound to ChatsiService, connected to the IRC stand-in of stubs/ when asked,
 * and peers (other IRC users) that talk to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    protected Application app;
    protected ActivityController<ChatActivity> controller;
    protected ChatActivity activity;
    protected Chatsi chatsi;
    private final ArrayList<PircBot> peers = new ArrayList<>();

    @BeforeClass
    public static void servers() throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start();
        assertTrue(p.waitFor() == 0);
    }

    protected ChatActivity start(String nick, boolean connect) {
        app = RuntimeEnvironment.getApplication();
        Chatsi.instance = null;
        chatsi = Chatsi.getInstance();
        ChatActivity.chatsi = chatsi;
        chatsi.setProfileName(nick);
        chatsi.setUsername("Chatsi");
        chatsi.setProfileExtra("test");

        ChatsiService service = Robolectric.buildService(ChatsiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ChatsiService.class), service.onBind(null));

        Intent intent = new Intent(app, ChatActivity.class);
        if (connect) {
            chatsi.setConnectionState(3);
            intent.putExtra("connect", true);
        }
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
        idle();
        if (connect)
            waitFor(() -> chatsi.isConnected());
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    for (chat.colombia.message.MessageQueue q : Chatsi.getInstance().getWindows()) {
                        chat.colombia.adapters.MessageAdapter a = null;
                        System.err.println("WINDOW " + q.getName() + " state " + Chatsi.getInstance().getConnectionState());
                        for (chat.colombia.message.ChatMessage m : q.getPending()) System.err.println("  " + m.getPrefix() + ": " + m.getName());
                    }
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected PircBot peer(String nick, String... channels) throws Exception {
        PircBot bot = new PircBot() {
            {
                setName(nick);
                setMessageDelay(0);
            }
        };
        bot.connect("127.0.0.1", 9855);
        for (String channel : channels)
            bot.joinChannel(channel);
        peers.add(bot);
        return bot;
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    protected ChatPagerAdapter pages() {
        return (ChatPagerAdapter) pager().getAdapter();
    }

    @After
    public void tearDown() {
        for (PircBot bot : peers) {
            bot.disconnect();
            bot.dispose();
        }
        if (activity != null && chatsi.isConnected()) {
            activity.getService().getConnection().getIrc().quit();
        }
    }
}
