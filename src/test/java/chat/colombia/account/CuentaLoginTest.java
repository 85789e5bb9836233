/*
 * Exercises the logged-out login form and each answer of the account request. Those answers are a
 * wrong password, an unknown nick, a server message, a suspension, and a new account that must
 * fill its profile first. login opens a fresh logged-out activity, fills the form and submits
 * without waiting. Each test then waits for the dialog or fragment that the answer produces. The
 * last test shows that a stored session skips the form.
 */
package chat.colombia.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.activity.RecuperarActivity;
import chat.colombia.activity.RegistroActivity;
import chat.colombia.fragments.EditProfileFragment;
import chat.colombia.fragments.LoginFragment;
import chat.colombia.fragments.ProfileFragment;

import org.junit.Test;

/** Mi Cuenta logged out: the login form, each cuenta.php STATUS, the new profile; logged in: by itself. */
public class CuentaLoginTest extends AccountTest {

    /**
     * Never waits for the reply; callers wait for the dialog or fragment they expect.
     */
    static CuentaActivity login(String nick, String pass) {
        CuentaActivity a = open(null, null);
        assertTrue(content(a) instanceof LoginFragment);
        type(a, R.id.namelogin, nick);
        type(a, R.id.passlogin, pass);
        click(a, R.id.login);
        return a;
    }

    @Test
    public void loginFormOpensSignUpAndRecovery() {
        CuentaActivity a = open(null, null);
        click(a, R.id.signup);
        assertEquals(RegistroActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.recover);
        assertEquals(RecuperarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The fields are still empty here, so login is refused with a validation dialog.
        click(a, R.id.login);
        awaitDialog("Por favor, ingresa datos válidos.");
    }

    @Test
    public void loginShowsProfile() throws Exception {
        String nick = newNick("lp");
        seed(nick, "clave1", "condicion", "off");
        CuentaActivity a = login(nick, "clave1");
        until(() -> content(a) instanceof ProfileFragment);
        // The profile shows the nick upper-cased.
        assertEquals(nick.toUpperCase(), text(a, R.id.profile_nick));
        assertEquals("Sexo: Mujer", text(a, R.id.profile_sexo));
        assertEquals("Ubicación: Chile Santiago", text(a, R.id.profile_ubicacion));
        assertEquals("Edad: 25", text(a, R.id.profile_edad));
        assertEquals("Estado civil: Casado/a", text(a, R.id.profile_estado));
        // The seeded phrase, which the edit form shows with its tags, loses them in the profile's
        // text.
        assertEquals("Frase: Hola mundo", text(a, R.id.profile_frase));
        assertNotNull(a.findViewById(R.id.profile_emoticon).getBackground());
        // The account was seeded with condicion off, which makes the condition marker visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_condicion).getVisibility());
    }

    @Test
    public void statusBranches() throws Exception {
        String nick = newNick("sb");
        seed(nick, "clave1");
        // The seeded nick with a wrong password and an unregistered nick each produce their own
        // dialog.
        login(nick, "otra1");
        awaitDialog("La contraseña es incorrecta.");
        login(newNick("nn"), "clave1");
        awaitDialog("Este nick no está registrado.");
        // Seeding a mensaje makes a successful login show that text as a dialog while still
        // loading the profile.
        seed(nick, "clave1", "mensaje", "Aviso de prueba");
        CuentaActivity withMessage = login(nick, "clave1");
        awaitDialog("Aviso de prueba");
        assertTrue(content(withMessage) instanceof ProfileFragment);
        // A suspended account ends like Cerrar Sesión: confirming finishes the activity with the
        // logout flag.
        seed(nick, "clave1", "suspendido", "true");
        CuentaActivity a = login(nick, "clave1");
        awaitDialog("Tu cuenta ha sido suspendida.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("chat_profile_logout", false));
    }

    @Test
    public void newAccountCreatesProfile() throws Exception {
        String nick = newNick("np");
        // perfil=false marks the account as new, so after the welcome dialog the edit form opens
        // instead of the profile.
        seed(nick, "clave1", "perfil", "false");
        CuentaActivity a = login(nick, "clave1");
        awaitDialog("Bienvenido! Completa los datos");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(content(a) instanceof EditProfileFragment);
        type(a, R.id.edit_ciudad, "Medellín");
        type(a, R.id.edit_comentarios, "Nuevo aquí");
        ((Spinner) a.findViewById(R.id.edit_emoticon)).setSelection(9);
        // Saving the first profile stores perfil=true and the entered city, with position 9 of the
        // emoticon spinner stored as Feliz.
        click(a, R.id.edit_button1);
        until(() -> content(a) instanceof ProfileFragment);
        assertEquals("Frase: Nuevo aquí", text(a, R.id.profile_frase));
        assertEquals("true", account(nick).getProperty("perfil"));
        assertEquals("Medellín", account(nick).getProperty("ciudad"));
        assertEquals("Feliz", account(nick).getProperty("animo"));
    }

    @Test
    public void storedSessionLogsInByItself() throws Exception {
        String nick = newNick("ss");
        // openProfile stores the session before the activity opens, so the profile loads without
        // the login form.
        CuentaActivity a = openProfile(nick);
        assertTrue(content(a) instanceof ProfileFragment);
        assertEquals(nick.toUpperCase(), text(a, R.id.profile_nick));
    }
}
