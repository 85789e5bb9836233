/*
 * Checks how Mi Cuenta ends or steps back. Menu entry 3 finishes the activity with the logout flag
 * set in its result. Back from the photo screen, and the close action from the security screen,
 * return to the profile; a second back then finishes without that flag. An incomplete profile
 * blocks leaving with a prompt instead.
 */
package chat.colombia.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.fragments.ProfileFragment;

import org.junit.Test;

/** Cerrar Sesión, and back or close between the account's fragments. */
public class CuentaCloseTest extends AccountTest {

    @Test
    public void logsOut() throws Exception {
        String nick = newNick("lo");
        CuentaActivity a = openProfile(nick);
        menu(a, 3);
        assertTrue(a.isFinishing());
        // getBooleanExtra defaults to false here, so the assertion fails if the result carries no
        // chat_profile_logout extra.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("chat_profile_logout", false));
    }

    @Test
    public void backReturnsToProfileThenCloses() throws Exception {
        String nick = newNick("bk");
        CuentaActivity a = openProfile(nick);
        menu(a, 1);
        a.onBackPressed();
        until(() -> content(a) instanceof ProfileFragment);
        menu(a, 2);
        // From the security fragment the close action must land on the profile, not finish the
        // activity.
        shadowOf(a).clickMenuItem(R.id.action_close);
        until(() -> content(a) instanceof ProfileFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("chat_profile_logout", false));
    }

    @Test
    public void incompleteProfileKeepsForm() throws Exception {
        String nick = newNick("ip");
        seed(nick, "clave1", "perfil", "false");
        CuentaActivity a = open(nick, "clave1");
        // The perfil=false account first gets a welcome dialog; once that is dismissed, back must
        // show the reminder and keep the activity open.
        awaitDialog("Bienvenido!");
        press(DialogInterface.BUTTON_POSITIVE);
        a.onBackPressed();
        awaitDialog("Completa tu perfil y guarda los cambios!");
        assertFalse(a.isFinishing());
    }
}
