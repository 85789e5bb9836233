/*
 * Tests account creation. An info dialog appears when the screen opens. Each local check on nick,
 * password and both emails shows its dialog at once, including the rule that only one email domain
 * is accepted. A valid form stores the account under the lower-cased nick with a lower-cased
 * password. Registering the same nick again is refused.
 */
package chat.colombia.account;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import chat.colombia.R;
import chat.colombia.activity.RegistroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Crear Cuenta: the info dialog, each check, reg_data.php's answers. */
public class RegistroTest extends AccountTest {

    static void submit(RegistroActivity a, String nick, String pass, String mail, String mail2) {
        type(a, R.id.reg_nick, nick);
        type(a, R.id.reg_clave, pass);
        type(a, R.id.reg_correo, mail);
        type(a, R.id.reg_correo2, mail2);
        click(a, R.id.registrar);
    }

    @Test
    public void checksThenRegisters() throws Exception {
        RegistroActivity a = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        // The info dialog shows as soon as the screen opens and must be dismissed before the form
        // is used.
        awaitDialog("NECESITAS UN CORREO GMAIL VALIDO");
        press(DialogInterface.BUTTON_POSITIVE);
        String mail = "ana.p@gmail.com";
        // Each row is nick, password, email, second email and expected text, breaking one rule in
        // the order the checks run.
        String[][] checks = {
                {" ", "clave1", mail, mail, "El nick esta vacio"},
                {"ana", "clave1", mail, mail, "El nick debe tener 4 o mas letras"},
                {"9anap", "clave1", mail, mail, "Nick Invalido"},
                {"anap", " ", mail, mail, "La clave esta vacia"},
                {"anap", "cla", mail, mail, "La clave debe tener 5 o mas letras"},
                {"anap", "clave1", "", mail, "El correo esta vacio"},
                {"anap", "clave1", "ana.p@gmail", mail, "Correo Invalido"},
                {"anap", "clave1", "ana@yahoo.com", mail, "Solo se admite GMAIL para el registro"},
                {"anap", "clave1", mail, "", "El 2do correo esta vacio"},
                {"anap", "clave1", mail, "ana@", "2do Correo Invalido"},
                {"anap", "clave1", mail, "otra@gmail.com", "Los correos no coinciden"}};
        for (String[] c : checks) {
            submit(a, c[0], c[1], c[2], c[3]);
            assertTrue(c[4], dialogText().contains(c[4]));
        }
        String nick = newNick("Rg");
        // The second email is the upper-cased first and still matches, so that comparison ignores
        // case; Clave1 is stored as clave1 under the lower-cased nick.
        submit(a, nick, "Clave1", nick + "@gmail.com", nick.toUpperCase() + "@gmail.com");
        awaitDialog("Se envió un e-mail a tu correo electrónico.");
        assertEquals("clave1", account(nick.toLowerCase()).getProperty("clave"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // Same nick with a different password and email; the answer still reports it as
        // registered.
        RegistroActivity again = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        submit(again, nick, "clave2", "x" + mail, "x" + mail);
        awaitDialog("ya está registrado");
    }
}
