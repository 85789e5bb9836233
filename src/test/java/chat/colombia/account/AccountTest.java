package chat.colombia.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the account screen tests: the web API stand-in's store, dialogs, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTest {
    static final Path CUENTAS = Paths.get("stubs/run/webapi/cuentas");

    /** A nick no earlier run has used, in lower case as the sign-up screen sends it. */
    static String newNick(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 2000000000L, 36);
    }

    /** Writes an account with a profile into the store; extra key, value pairs override. */
    static void seed(String nick, String pass, String... kv) throws Exception {
        Properties a = new Properties();
        String[] base = {"nick", nick, "clave", pass, "correo", nick + "@gmail.com", "alta", "01/01/2020", "creado", "1",
                "perfil", "true", "pais", "Chile", "ciudad", "Santiago", "sexo", "Mujer", "edad", "25", "estado", "Casado/a",
                "comentarios", "Hola <i>mundo</i>", "animo", "Feliz", "condicion", "usuario", "foto", ""};
        for (int i = 0; i < base.length; i += 2) a.setProperty(base[i], base[i + 1]);
        for (int i = 0; i < kv.length; i += 2) a.setProperty(kv[i], kv[i + 1]);
        Files.createDirectories(CUENTAS);
        try (Writer w = Files.newBufferedWriter(CUENTAS.resolve(nick + ".properties"), StandardCharsets.UTF_8)) {
            a.store(w, null);
        }
    }

    static Properties account(String nick) throws Exception {
        Properties a = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(CUENTAS.resolve(nick + ".properties"), StandardCharsets.UTF_8)) {
            a.load(r);
        }
        return a;
    }

    /** Runs the main looper, the clock going on, until the condition holds while background requests finish. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timeout; last dialog: " + dialogText());
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Waits for a dialog holding the text. */
    static void awaitDialog(String part) {
        until(() -> dialogText().contains(part));
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE / NEGATIVE) of the showing dialog. */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the showing list dialog. */
    static void pick(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Fragment content(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Opens Mi Cuenta; with a nick, as that account's stored session, else logged out. */
    static CuentaActivity open(String nick, String pass) {
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(R.string.key_auth), nick != null)
                .putString(c.getString(R.string.key_my_nick), nick).putString(c.getString(R.string.key_my_pass), pass).commit();
        return Robolectric.buildActivity(CuentaActivity.class).setup().get();
    }

    /** Opens Mi Cuenta logged in to a seeded account and waits for its profile. */
    static CuentaActivity openProfile(String nick, String pass) {
        CuentaActivity a = open(nick, pass);
        until(() -> a.findViewById(R.id.profile_nick) != null && dialogText().isEmpty());
        return a;
    }

    /** Picks an entry of the account menu of the toolbar. */
    static void menu(CuentaActivity a, int entry) {
        shadowOf(a).clickMenuItem(R.id.action_menu);
        pick(entry);
    }
}
