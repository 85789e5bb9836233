/*
 * Base for the chat tests. Before each test it resets the Chatsi singleton, creates ChatsiService
 * with Robolectric and registers its binder so any bind to that component receives it; after each
 * test it destroys the service and closes the peers. The shadow application only records started
 * services, so the overridden until passes each recorded intent to onStartCommand before checking
 * its condition. Peer opens a raw socket to the IRC server, registers, answers PINGs on a reader
 * thread and records every line, so tests can send raw commands and wait on replies.
 */
package chat.colombia.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.message.ChatMessage;
import chat.colombia.message.MessageQueue;
import chat.colombia.testutil.Screens;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the chat tests: the real ChatsiService bound, peers on the real IRC server, waiting. */
public abstract class ChatTest extends Screens {
    Application app;
    ChatsiService service;
    ChatBinder binder;
    Chatsi chatsi;
    final List<Peer> peers = new ArrayList<>();

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a fresh Chatsi, so no profile or
        // window carries over between tests.
        Chatsi.instance = null;
        chatsi = Chatsi.getInstance();
        pref(R.string.key_first_chat, false);
        service = Robolectric.buildService(ChatsiService.class).create().get();
        // The binder returned here is the one the tests and the bound activity share.
        binder = (ChatBinder) service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatsiService.class), binder);
        // As on a device: unbinding does not report the service as disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void closeAll() {
        // The service is destroyed directly because Robolectric built it; the peers' sockets are
        // closed after it.
        service.onDestroy();
        for (Peer p : peers) p.close();
    }

    /** Chatsi's profile as the main screen leaves it before the chat connects. */
    void profile(String nick, String... identify) {
        chatsi.setProfileName(nick);
        chatsi.setProfileStatus("CC-2018");
        chatsi.setProfileExtra("prueba");
        chatsi.setServer("");
        chatsi.setPort(0);
        chatsi.setUsername(app.getString(R.string.app_name));
        // With no identify lines the login commands are null rather than an empty list; the
        // ArrayList copy can be changed later.
        chatsi.setLoginCommands(identify.length == 0 ? null : new ArrayList<>(Arrays.asList(identify)));
        chatsi.setConnectionState(3);
        chatsi.setConnectionWanted(true);
    }

    void pref(int key, boolean value) {
        // commit writes synchronously, so the code under test reads the value at once.
        prefs().edit().putBoolean(string(key), value).commit();
    }

    /** Also hands the service the intents started for it, at each turn of the looper. */
    @Override
    protected void until(BooleanSupplier condition) {
        // Every started intent is drained first, so a service command started by the activity is
        // handled within the same poll, before the condition is checked.
        super.until(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                service.onStartCommand(started, 0, 0);
            return condition.getAsBoolean();
        });
    }

    /** The texts of a window's lines, from the Chatsi window the service fills. */
    String lines(String window) {
        // A window not yet created gives an empty string.
        MessageQueue q = chatsi.getWindow(window);
        StringBuilder b = new StringBuilder();
        if (q != null)
            for (ChatMessage m : q.getPending()) b.append(m.getPrefix()).append('|').append(m.getText()).append('\n');
        return b.toString();
    }

    /** A peer with that nick, that has sent the lines, each dealt with. */
    Peer peer(String nick, String... lines) {
        // Added to peers so closeAll closes its socket; each line goes through act, which returns
        // once the server has handled it.
        Peer p = new Peer(nick);
        peers.add(p);
        for (String line : lines) p.act(line);
        return p;
    }

    /** Another client of the IRC server, driven by raw lines. */
    static class Peer {
        /**
         * StringBuffer is synchronized, so the reader thread appends while the test thread calls
         * length, indexOf and substring.
         */
        final StringBuffer seen = new StringBuffer();
        final String nick;
        final Socket socket;
        final OutputStream out;

        Peer(String nick) {
            this.nick = nick;
            try {
                // A failed connect fails the test through the RuntimeException below.
                socket = new Socket("127.0.0.1", 9855);
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Thread reader = new Thread(() -> {
                    try {
                        for (String line; (line = in.readLine()) != null; ) {
                            // PINGs are answered at once so the server keeps the link open; the
                            // PING line is still recorded.
                            if (line.startsWith("PING ")) send("PONG " + line.substring(5));
                            seen.append(line).append('\n');
                        }
                    } catch (Exception ignored) {
                    }
                });
                // A daemon thread blocked in readLine never keeps the JVM alive; closing the
                // socket ends the loop through the ignored exception.
                reader.setDaemon(true);
                reader.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            send("NICK " + nick);
            send("USER " + nick + " 0 * :peer");
            // 001 is the IRC welcome numeric, so the constructor returns only after registration,
            // failing after about 5 s (200 × 25 ms).
            waitFor(" 001 ");
        }

        /**
         * synchronized because the reader thread sends PONGs while the test thread sends commands,
         * and their lines must not interleave.
         */
        synchronized void send(String line) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Sends a line and waits for the server's answer that holds the text. */
        void sendAndWait(String line, String answer) {
            // Only text after from counts, so an older line holding the same answer cannot end the
            // wait; with 300 characters seen, the search starts at 300.
            int from = seen.length();
            send(line);
            for (int i = 0; i < 200 && seen.indexOf(answer, from) < 0; i++) sleep(25);
            if (seen.indexOf(answer, from) < 0) fail("no \"" + answer + "\" after " + line + ": " + seen.substring(from));
        }

        /** Sends a line and waits until the server has dealt with it. */
        void act(String line) {
            // The server answers QUIT with ERROR as it closes the link, so no PING could follow
            // it.
            if (line.startsWith("QUIT")) {
                sendAndWait(line, "ERROR");
            } else {
                send(line);
                // The server handles a client's lines in order, so its PONG to this PING means the
                // line before it has been dealt with.
                sendAndWait("PING :sync", "PONG");
            }
        }

        void waitFor(String text) {
            // The whole log is searched from its start, so lines that arrived before the call also
            // match.
            for (int i = 0; i < 200 && seen.indexOf(text) < 0; i++) sleep(25);
            if (seen.indexOf(text) < 0) fail("no \"" + text + "\" in " + seen);
        }

        void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
