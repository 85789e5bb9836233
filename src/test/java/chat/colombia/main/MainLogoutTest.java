/*
 * Checks the two ways the main screen logs out a remembered account: the close footer, and a
 * logout result that comes back from the account screen. Each test first stores a logged-in nick
 * and password and launches with terms and age accepted. It then triggers the logout and checks,
 * through assertLoggedOut, that the stored account is blanked and the login form can be used
 * again.
 */
package chat.colombia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.activity.MainActivity;
import chat.colombia.activity.RegistroActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainLogoutTest extends MainScreen {

    /**
     * Writes the auth flag, nick and password with commit, so they are on disk before MainActivity
     * reads them while it is created.
     */
    MainActivity launchLoggedIn() {
        prefs().edit().putBoolean(string(R.string.key_auth), true).putString(string(R.string.key_my_nick), "Guardado")
                .putString(string(R.string.key_my_pass), "clave9").commit();
        return launchChecked();
    }

    void assertLoggedOut(MainActivity activity) {
        // The default of true makes this fail if the key was removed rather than set to false; the
        // null defaults below likewise require an empty string to be actually stored.
        assertFalse(prefs().getBoolean(string(R.string.key_auth), true));
        assertEquals("", prefs().getString(string(R.string.key_my_nick), null));
        assertEquals("", prefs().getString(string(R.string.key_my_pass), null));
        // Advances the main looper's clock by 1.5 s, so main-thread work posted with a delay has
        // run before the fields are checked and before the last check, which expects no dialog
        // left showing.
        idleFor(1500);
        EditText nickField = activity.findViewById(R.id.nickintro);
        assertTrue(nickField.isEnabled());
        assertEquals("", nickField.getText().toString());
        assertTrue(activity.findViewById(R.id.passintro).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.footer_close).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_sign).getVisibility());
        assertEquals(null, dialog());
    }

    @Test
    public void logoutFooterClearsAccountAndUnlocksFields() {
        MainActivity activity = launchLoggedIn();
        click(activity, R.id.footer_close);
        // The closing dialog's only text is this message, so it carries no button texts either.
        assertEquals(Collections.singletonList("Cerrando Sesión..."), dialogTexts());
        assertLoggedOut(activity);
    }

    @Test
    public void profileFooterOpensAccountScreenAndItsLogoutLogsOut() {
        MainActivity activity = launchLoggedIn();
        click(activity, R.id.footer_login);
        // The account screen is started for a result, and the request code is checked because the
        // chat matches the returning result by it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CuentaActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1235, started.requestCode);

        // Returns an OK result carrying the logout extra, as the account screen would, and idles
        // so the chat's handling of that result runs.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("chat_profile_logout", true));
        idle();
        assertLoggedOut(activity);

        // Once logged out, the sign-up footer is visible and starts RegistroActivity with a plain
        // start, not for a result.
        click(activity, R.id.footer_sign);
        assertEquals(RegistroActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
