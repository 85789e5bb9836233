/*
 * Checks the account path of the main screen's connect: the account dialog, the account check
 * request and what follows each answer. Accounts are seeded before launch, the URIs the screen
 * requests are collected, and the check can be left unanswered. A valid login stores the account
 * and its login lines and opens the chat, refusals show the server's message and open nothing, no
 * answer connects as a guest, and a stored account fills and locks the fields.
 */
package chat.colombia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.activity.MainActivity;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainAccountConnectTest extends MainScreen {

    /** Answers "SI TENGO" in the account box and fills nick and password. */
    static void fillAccount(MainActivity activity, String nick, String pass) {
        // Checking checkBox3 asks whether the user has an account; the positive answer shows the
        // password field.
        click(activity, R.id.checkBox3);
        assertTrue(dialogTexts().get(0).startsWith("¿Tienes una cuenta?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passcontent).getVisibility());
        type(activity, R.id.nickintro, nick);
        type(activity, R.id.passintro, pass);
    }

    @Test
    public void validAccountIsStoredAndConnects() throws Exception {
        String nick = newNick("Cuenta");
        String photo = "http://www.profiles.example/mobile/fotos/" + nick + ".jpg";
        seed(nick, "secreto1", "foto", photo);
        MainActivity activity = launchChecked();
        fillAccount(activity, nick, "secreto1");
        // Collects the URIs requested while the block runs; the block waits until key_auth is
        // stored true.
        List<URI> sent = requested(() -> {
            click(activity, R.id.conectar);
            until(() -> prefs().getBoolean(string(R.string.key_auth), false));
        });
        assertEquals("[https://www.perfiles.example/mobile/cuenta.php]", sent.toString());
        assertEquals(nick, prefs().getString(string(R.string.key_my_nick), null));
        assertEquals("secreto1", prefs().getString(string(R.string.key_my_pass), null));
        assertEquals(photo, prefs().getString(string(R.string.key_my_pic), null));
        // A valid login leaves two login lines in order, GHOST then IDENTIFY, each with the nick
        // and password.
        assertEquals(Arrays.asList("PRIVMSG NICKSERV GHOST " + nick + " secreto1",
                "PRIVMSG NICKSERV IDENTIFY " + nick + " secreto1"), Chatsi.getInstance().getLoginCommands());

        // idleFor(7000) lets the delayed start of the chat screen run before the started activity
        // is read.
        idleFor(7000);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("connect", false));
    }

    @Test
    public void refusedLoginsShowTheServerMessage() throws Exception {
        String nick = newNick("Cuenta");
        seed(nick, "secreto1");
        String suspended = newNick("Baneado");
        // The extra key and value mark this seeded account as suspended.
        seed(suspended, "secreto1", "suspendido", "true");
        MainActivity activity = launchChecked();
        // An empty password is refused with the password prompt straight away, with no wait.
        fillAccount(activity, nick, "");
        click(activity, R.id.conectar);
        assertEquals("Si tienes una cuenta registrada, ingresa tu contraseña", dialogTexts().get(0));
        press(DialogInterface.BUTTON_POSITIVE);

        // Each case pairs with the message at the same index: wrong password, unregistered nick,
        // suspended account.
        String[][] cases = {{nick, "otra"}, {newNick("Nadie"), "secreto1"}, {suspended, "secreto1"}};
        String[] messages = {"La contraseña es incorrecta.", "Este nick no está registrado.", "Tu cuenta ha sido suspendida."};
        for (int i = 0; i < cases.length; i++) {
            type(activity, R.id.nickintro, cases[i][0]);
            type(activity, R.id.passintro, cases[i][1]);
            click(activity, R.id.conectar);
            // Copied to an effectively final local so the lambda can use it.
            String expected = messages[i];
            until(() -> dialogTexts().contains(expected));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // No refused login stored key_auth, and after the same 7 s no chat screen has started.
        assertFalse(prefs().getBoolean(string(R.string.key_auth), false));
        idleFor(7000);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noAnswerConnectsAsGuest() throws Exception {
        MainActivity activity = launchChecked();
        fillAccount(activity, newNick("Cuenta"), "secreto1");
        // With the account check unanswered, connect still starts ChatActivity and leaves key_auth
        // false, so the user goes in as a guest.
        withNoAnswer(() -> {
            click(activity, R.id.conectar);
            until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        });
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean(string(R.string.key_auth), false));
    }

    @Test
    public void storedAccountFillsAndLocksTheFields() {
        // A stored account, key_auth true with nick and password, is read when the screen
        // launches.
        prefs().edit().putBoolean(string(R.string.key_auth), true).putString(string(R.string.key_my_nick), "Guardado")
                .putString(string(R.string.key_my_pass), "clave9").commit();
        MainActivity activity = launchChecked();
        EditText nickField = activity.findViewById(R.id.nickintro);
        EditText passField = activity.findViewById(R.id.passintro);
        assertEquals("Guardado", nickField.getText().toString());
        assertEquals("clave9", passField.getText().toString());
        // Both fields are disabled, the account box is checked, and the close footer replaces the
        // sign-in footer.
        assertFalse(nickField.isEnabled());
        assertFalse(passField.isEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox3)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.footer_sign).getVisibility());
    }
}
