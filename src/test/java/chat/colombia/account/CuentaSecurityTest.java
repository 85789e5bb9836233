/*
 * Tests the security screen opened from menu entry 2. It checks the current password display and
 * each local check on a new password. A valid change is stored, and the activity finishes logged
 * out with the session flag cleared. The status toggle stores condicion off and returns to the
 * profile with the marker shown. The screen and its password text must survive recreation.
 */
package chat.colombia.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ToggleButton;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.fragments.ProfileFragment;
import chat.colombia.fragments.SecuritySettingsFragment;
import chat.colombia.net.HttpPoster;
import chat.colombia.prefs.AppSettings;

import java.util.HashMap;

import org.junit.Test;

/** Seguridad: the password and its checks, change_pass.php; the status toggle, change_status.php. */
public class CuentaSecurityTest extends AccountTest {

    CuentaActivity openSecurity(String nick) throws Exception {
        CuentaActivity a = openProfile(nick);
        menu(a, 2);
        assertTrue(content(a) instanceof SecuritySettingsFragment);
        return a;
    }

    /**
     * A null error means the change should pass, so the caller waits for the outcome dialog
     * itself.
     */
    void change(CuentaActivity a, String pass1, String pass2, String error) {
        type(a, R.id.edit_clave, pass1);
        type(a, R.id.edit_clave2, pass2);
        click(a, R.id.cambiar_clave);
        if (error == null) return;
        awaitDialog(error);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void changesPassword() throws Exception {
        String nick = newNick("cp");
        HashMap<String, String> form = new HashMap<>();
        form.put("nombre", nick);
        form.put("clave", "clave1");
        form.put("correo", nick + "@gmail.com");
        form.put("correo2", nick + "@gmail.com");
        // Registers the nick through reg_data.php first; the reply must contain STATUS 1.
        String reply = new HttpPoster().post("https://www.profiles.example/mobile/reg_data.php", form);
        assertTrue(reply, reply.contains("\"STATUS\":1"));
        CuentaActivity a = openSecurity(nick);
        assertEquals("Contraseña Actual: clave1", text(a, R.id.pass_text));
        // Ticking the checkbox reveals the new-password fields.
        click(a, R.id.checkBoxClave);
        assertEquals(View.VISIBLE, a.findViewById(R.id.passcontent).getVisibility());
        // In order: a single space counts as empty, three letters is under the minimum of 5, a
        // leading digit is invalid, and a differing pair does not match.
        change(a, " ", " ", "La nueva contraseña esta vacia");
        change(a, "abc", "abc", "La nueva contraseña debe tener 5 o mas letras");
        change(a, "1abcde", "1abcde", "La nueva contraseña es invalida");
        change(a, "nueva1", "nueva2", "Las contraseñas no coinciden");
        // The pair differs only in the first letter's case and is accepted; the stored and shown
        // password is nueva1.
        change(a, "Nueva1", "nueva1", null);
        awaitDialog("deberás iniciar sesión nuevamente con tu nueva contraseña: nueva1");
        assertEquals("nueva1", account(nick).getProperty("clave"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("chat_profile_logout", false));
        // Besides the logout flag, the stored auth preference is cleared too.
        assertFalse(new AppSettings(a).isAuth());
    }

    @Test
    public void togglesStatus() throws Exception {
        String nick = newNick("ts");
        CuentaActivity a = openSecurity(nick);
        ToggleButton toggle = a.findViewById(R.id.status_toggle);
        // A seeded account starts active, so the toggle starts checked.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        awaitDialog("Tu perfil ahora está: DESACTIVADO");
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> content(a) instanceof ProfileFragment && a.findViewById(R.id.profile_condicion) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_condicion).getVisibility());
        // Deactivation stores condicion off, and the profile then shows the condition marker.
        assertEquals("off", account(nick).getProperty("condicion"));
    }

    @Test
    public void securityScreenComesBackAfterRotation() throws Exception {
        openSecurity(newNick("sr"));
        // The rebuilt activity keeps the security fragment and still shows clave1 as the current
        // password.
        withNoAnswer(() -> {
            CuentaActivity b = recreate();
            assertTrue(content(b) instanceof SecuritySettingsFragment);
            assertEquals("Contraseña Actual: clave1", text(b, R.id.pass_text));
        });
    }
}
