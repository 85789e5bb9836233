/*
 * Shared helpers for the account screen tests. They read an account's stored properties from disk,
 * open CuentaActivity either logged out or with a session written into the preferences first, and
 * rebuild it through the same controller. They also drive the toolbar's account menu. open must
 * run before recreate, because recreate uses whichever controller open stored last. openProfile
 * chains seed, open and a wait, so a test starts from a loaded profile with no dialog showing.
 */
package chat.colombia.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.testutil.Screens;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers of the account screen tests: the web API stand-in's store, Mi Cuenta and its menu. */
public abstract class AccountTest extends Screens {
    /**
     * Static and overwritten by every open, so recreate always acts on the activity opened most
     * recently.
     */
    static ActivityController<CuentaActivity> controller;

    static Properties account(String nick) throws Exception {
        Properties a = new Properties();
        // Reads ACCOUNTS/<nick>.properties as UTF-8 so accented values compare as typed; a nick
        // with no file makes this throw.
        try (java.io.Reader r = Files.newBufferedReader(ACCOUNTS.resolve(nick + ".properties"), StandardCharsets.UTF_8)) {
            a.load(r);
        }
        return a;
    }

    /** Waits for a dialog holding the text. */
    void awaitDialog(String part) {
        until(() -> dialogText().contains(part));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Fragment content(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Opens Mi Cuenta; with a nick, as that account's stored session, else logged out. */
    static CuentaActivity open(String nick, String pass) {
        // The auth flag follows whether a nick is given, so open(null, null) stores no session and
        // shows the login form. commit writes synchronously, so the values are in place before the
        // activity is created.
        prefs().edit().putBoolean(string(R.string.key_auth), nick != null)
                .putString(string(R.string.key_my_nick), nick).putString(string(R.string.key_my_pass), pass).commit();
        // setup runs the activity through create, start, resume and visible before returning.
        controller = Robolectric.buildActivity(CuentaActivity.class).setup();
        return controller.get();
    }

    /** Builds the last opened Mi Cuenta again from its saved state, as a rotation does. */
    static CuentaActivity recreate() {
        return controller.recreate().get();
    }

    /** Seeds an account with the password clave1, opens Mi Cuenta logged in to it and waits for its profile. */
    CuentaActivity openProfile(String nick) throws Exception {
        seed(nick, "clave1");
        CuentaActivity a = open(nick, "clave1");
        // Waits until the profile layout is inflated and no dialog text remains, so the login
        // reply has been handled.
        until(() -> a.findViewById(R.id.profile_nick) != null && dialogText().isEmpty());
        return a;
    }

    /** Picks an entry of the account menu of the toolbar. */
    static void menu(CuentaActivity a, int entry) {
        // pick chooses by position, so the tests' indexes follow the menu's order: 0 edit form, 1
        // photo, 2 security, 3 logout.
        shadowOf(a).clickMenuItem(R.id.action_menu);
        pick(entry);
    }
}
