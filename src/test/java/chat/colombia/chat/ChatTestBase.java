/*
 * Base for the chat screen tests. The IRC servers are started once per class by a shell script.
 * Each test's start call resets the Chatsi singleton, creates ChatsiService, registers its binder
 * so ChatActivity's bind gets it, and builds the activity. Peers are extra PircBot clients that
 * record raw lines for heard; they and the service are torn down after every test. The other
 * helpers read pager, adapter, dialog and toast state, or act through the input, the more menu,
 * the navigation drawer and the user menu, idling the looper so effects are visible.
 */
package chat.colombia.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.adapters.ChatPagerAdapter;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.core.ChatsiService;
import chat.colombia.message.UserMenuItem;
import chat.colombia.testutil.Screens;

import org.jibble.pircbot.PircBot;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ChatActivity bound to ChatsiService, connected when asked to the IRC server of stubs/.
 */
public abstract class ChatTestBase extends Screens {
    protected ChatActivity activity;
    protected Chatsi chatsi;
    private ServiceController<ChatsiService> service;
    /**
     * Every peer made during a test, so tearDown can disconnect all of them.
     */
    private final ArrayList<Peer> peers = new ArrayList<>();

    /** Another IRC user; it keeps the lines it receives. */
    protected static class Peer extends PircBot {
        /**
         * A copy-on-write list because lines arrive on PircBot's own thread while the test thread
         * iterates over them in heard.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        Peer(String nick) {
            setName(nick);
            setMessageDelay(0);
        }

        /**
         * Records each raw line before PircBot processes it, so replies and other users' commands
         * are both kept.
         */
        protected void handleLine(String line) {
            got.add(line);
            super.handleLine(line);
        }

        /** Whether a line from the nick ends with the text (a command and its parameters). */
        boolean heard(String nick, String text) {
            // A line matches only if it starts with the ":nick!" sender prefix and ends with a
            // space plus the text. For example, "PRIVMSG #p2sala :hola sala" must be the whole
            // tail of the line.
            for (String line : got)
                if (line.startsWith(":" + nick + "!") && line.endsWith(" " + text))
                    return true;
            return false;
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        // A nonzero exit from the script fails the class before any test runs.
        assertTrue(new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start().waitFor() == 0);
    }

    protected ChatActivity start(String nick, boolean connect) {
        // Clearing the instance makes getInstance build a new Chatsi, so windows and state from an
        // earlier start do not leak. The activity's static field is pointed at the same object.
        Chatsi.instance = null;
        chatsi = ChatActivity.chatsi = Chatsi.getInstance();
        chatsi.setProfileName(nick);
        chatsi.setUsername("Chatsi");
        chatsi.setPort(6667);
        // Robolectric does not bind services by itself, so the created service's binder is
        // registered for the activity's bindService call.
        service = Robolectric.buildService(ChatsiService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ChatsiService.class), service.get().onBind(null));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // State 3 and the connect extra are set before the activity is built. The method then
        // polls until isConnected.
        if (connect) {
            chatsi.setConnectionState(3);
            intent.putExtra("connect", true);
        }
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        if (connect)
            until(() -> chatsi.isConnected());
        return activity;
    }

    protected Peer peer(String nick, String... channels) throws Exception {
        Peer bot = new Peer(nick);
        // Peers use port 9855 while the screen's Chatsi is set to 6667. Each join waits until the
        // peer sees users in the channel.
        bot.connect("127.0.0.1", 9855);
        peers.add(bot);
        for (String channel : channels) {
            bot.joinChannel(channel);
            until(() -> bot.getUsers(channel).length > 0);
        }
        return bot;
    }

    @After
    public void tearDown() {
        // dispose follows disconnect so PircBot's threads end before the next test.
        for (PircBot bot : peers) {
            bot.disconnect();
            bot.dispose();
        }
        if (service != null)
            service.destroy();
    }

    /** A photo that the web API stand-in serves: its address. */
    protected static String photo() throws Exception {
        // Replacing any earlier copy makes repeated calls serve the same file at the same address.
        Files.copy(Paths.get("src/main/res/drawable-mdpi/photo_default.png"),
                WEBAPI.resolve("fotos/0a4.png"), StandardCopyOption.REPLACE_EXISTING);
        return "http://www.perfiles.example/mobile/fotos/0a4.png";
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    protected ChatPagerAdapter pages() {
        return (ChatPagerAdapter) pager().getAdapter();
    }

    /** Types the text in the input and presses send. */
    protected void send(String text) {
        type(activity, R.id.input, text);
        click(activity, R.id.fab_send);
    }

    protected void join(String channel) {
        send("/join " + channel);
        // The page appears only after the join goes through the server, hence the wait.
        until(() -> pages().indexOf(channel) != -1);
    }

    /** The window's lines, as text. */
    protected List<String> lines(String window) {
        MessageAdapter adapter = pages().getMessageAdapter(window);
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            lines.add(adapter.getMessage(i).buildText(activity).toString().trim());
        return lines;
    }

    protected boolean shows(String window, String text) {
        return String.join("\n", lines(window)).contains(text);
    }

    /** The ListView of the window's page. */
    protected ListView page(String window) {
        // Searches only the pages the pager holds as children and treats every child as a
        // ListView. A window without a built page fails with its own name.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View child = pager().getChildAt(i);
            if (((ListView) child).getAdapter() == pages().getMessageAdapter(window))
                return (ListView) child;
        }
        throw new AssertionError(window);
    }

    protected static String notice() {
        // Null when no toast has been shown. Otherwise this is the latest toast's text, even if an
        // earlier step raised it.
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView());
    }

    /** Opens the toolbar menu of the current page and chooses its entry. */
    protected void menu(int which) {
        shadowOf(activity).clickMenuItem(R.id.more);
        // which is the position of the entry in the menu that opens.
        pick(which);
    }

    /** Chooses the entry of the user menu shown. */
    protected void choose(String label) {
        ListView menu = dialog().findViewById(R.id.nicknamemenu);
        // Clicks every entry with the label, then idles so the click's effects land.
        for (int i = 0; i < menu.getCount(); i++)
            if (((UserMenuItem) menu.getItemAtPosition(i)).getLabel().equals(label))
                menu.performItemClick(null, i, i);
        idle();
    }

    protected void nav(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Lays the view out 480 pixels wide and as tall as given. */
    protected static <T extends View> T laidOut(T view, int height) {
        // RecyclerView creates view holders only after measure and layout, which
        // findViewHolderForAdapterPosition needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
        return view;
    }
}
