/*
 * Shared base of the screen tests, run by Robolectric. It writes accounts into the file store
 * under stubs/run/webapi, which the web API reads. It reroutes HTTP by replacing the default
 * ProxySelector, either to record the requests or to make them fail. It also drives the main
 * looper in fixed or polling steps and reads the showing dialog and the visible texts of view
 * trees. Dialog helpers act on the latest dialog only while it is showing, and the click, press
 * and pick helpers idle afterwards so listeners run before the test checks.
 */
package chat.colombia.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import chat.colombia.start.Start;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the screen tests: the web API stand-in's store, the main looper, dialogs, the texts of a view tree. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    /**
     * The path is relative to the working directory of the test run.
     */
    protected static final Path WEBAPI = Paths.get("stubs/run/webapi");
    protected static final Path ACCOUNTS = WEBAPI.resolve("cuentas");

    /** A nick no earlier run has used: the prefix and a number in base 36. */
    protected static String newNick(String prefix) {
        // Taking nanoTime modulo 2000000000 keeps the suffix to at most six base-36 digits, since
        // 36 to the sixth is 2176782336; a negative nanoTime gives a leading minus.
        return prefix + Long.toString(System.nanoTime() % 2000000000L, 36);
    }

    /** Writes an account with a profile into the store; extra key, value pairs override. Returns its file. */
    protected static Path seed(String nick, String pass, String... kv) throws Exception {
        Properties a = new Properties();
        // The defaults give a complete profile, written as key then value pairs.
        String[] base = {"nick", nick, "clave", pass, "correo", nick + "@gmail.com", "alta", "01/01/2020", "creado", "1",
                "perfil", "true", "pais", "Chile", "ciudad", "Santiago", "sexo", "Mujer", "edad", "25", "estado", "Casado/a",
                "comentarios", "Hola <i>mundo</i>", "animo", "Feliz", "condicion", "usuario", "foto", ""};
        for (int i = 0; i < base.length; i += 2) a.setProperty(base[i], base[i + 1]);
        // The kv pairs are applied after the defaults, so a repeated key wins; an odd-length kv
        // throws ArrayIndexOutOfBoundsException on its last key.
        for (int i = 0; i < kv.length; i += 2) a.setProperty(kv[i], kv[i + 1]);
        Files.createDirectories(ACCOUNTS);
        // The file is named by the lowercased nick, so nicks that differ only in case share one
        // file.
        Path file = ACCOUNTS.resolve(nick.toLowerCase() + ".properties");
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            a.store(w, null);
        }
        return file;
    }

    /** A step that may throw, run by {@link #withNoAnswer} and {@link #requested}. */
    protected interface Step {
        void run() throws Exception;
    }

    /** Runs the step while every HTTP request goes through a proxy port where nothing listens. */
    protected static void withNoAnswer(Step step) throws Exception {
        final int closedPort;
        // Binding port 0 lets the system pick a free loopback port; closing the socket at once
        // leaves a port where nothing listens, so connections through it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The null list means no requests are recorded.
        throughProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)), null, step);
    }

    /** Runs the step and returns the addresses of the HTTP requests it made, photos left out. */
    protected static List<URI> requested(Step step) throws Exception {
        // The list is synchronized because select can be called from the app's background threads.
        List<URI> uris = Collections.synchronizedList(new ArrayList<URI>());
        throughProxy(Proxy.NO_PROXY, uris, step);
        return uris;
    }

    private static void throughProxy(final Proxy proxy, final List<URI> uris, Step step) throws Exception {
        ProxySelector original = ProxySelector.getDefault();
        // The JVM-wide default is replaced, and URL connections consult it on each request.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only http and https addresses whose path lacks /fotos/ are recorded; every
                // request, recorded or not, gets the single given proxy.
                if (uris != null && uri.getScheme().startsWith("http") && !uri.getPath().contains("/fotos/")) uris.add(uri);
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            step.run();
        } finally {
            // The original selector is restored even when the step throws, so later tests connect
            // normally.
            ProxySelector.setDefault(original);
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper's clock forward, running the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds while background work finishes (20 s at most). */
    protected void until(BooleanSupplier condition) {
        // Each round advances the clock 50 ms and then really sleeps 50 ms so background threads
        // can progress; 400 rounds bound the wait.
        for (int i = 0; i < 400; i++) {
            idleFor(50);
            if (condition.getAsBoolean()) return;
            sleep(50);
        }
        // The failure message carries the showing dialog's text, to show what the screen displayed
        // at the timeout.
        fail("timeout; last dialog: " + dialogText());
    }

    /** The texts of the visible text views in the tree, in order, empty ones left out. */
    protected static List<String> texts(View view) {
        return Start.texts(view, false);
    }

    /** The texts of the tree, each followed by a new line. */
    protected static String text(View view) {
        StringBuilder b = new StringBuilder();
        for (String t : texts(view)) b.append(t).append('\n');
        return b.toString();
    }

    /** The showing dialog, or null. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that was dismissed counts as no dialog.
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the showing dialog (message, custom views and buttons). */
    protected static List<String> dialogTexts() {
        // The decor view covers the title, message, custom views and buttons of the dialog.
        return dialog() == null ? new ArrayList<String>() : texts(dialog().getWindow().getDecorView());
    }

    protected static String dialogText() {
        return dialog() == null ? "" : text(dialog().getWindow().getDecorView());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE / NEGATIVE) of the showing dialog. */
    protected static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Needs a showing AlertDialog, or the cast null throws; idling lets the button's listener
        // and anything it posts run.
        idle();
    }

    /** Picks an entry of the showing list dialog. */
    protected static void pick(int position) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, position, position);
        // No view is passed, only the position, used as both position and id.
        idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the text directly, without key events and without idling.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
