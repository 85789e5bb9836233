/*
 * Tests password recovery. Each local check on nick and emails shows its dialog at once, in the
 * order the rows break them. A well-formed email that differs from the registered one is refused.
 * The matching email finishes the screen after the confirmation. A request whose activity is
 * finished before the answer shows no dialog.
 */
package chat.colombia.account;

import static org.junit.Assert.*;

import android.content.DialogInterface;

import chat.colombia.R;
import chat.colombia.activity.RecuperarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Recuperar Contraseña: each check, lost_pass.php's answers. */
public class RecuperarTest extends AccountTest {

    static void submit(RecuperarActivity a, String nick, String mail, String mail2) {
        type(a, R.id.reg_nick, nick);
        type(a, R.id.reg_correo, mail);
        type(a, R.id.reg_correo2, mail2);
        click(a, R.id.recuperar);
    }

    @Test
    public void checksThenSends() throws Exception {
        String nick = newNick("rc");
        // A subdomain with digits and a hyphen is accepted as an email.
        String mail = nick + "@correo.uni-2.edu.co";
        seed(nick, "clave1", "correo", mail);
        RecuperarActivity a = Robolectric.buildActivity(RecuperarActivity.class).setup().get();
        // Each row is nick, email, second email and expected dialog text; each row breaks only the
        // rule it names.
        String[][] checks = {
                {"", mail, mail, "El nick esta vacio"},
                {"abc", mail, mail, "El nick debe tener 4 o mas letras"},
                {"-abcd", mail, mail, "Nick Invalido"},
                {nick, " ", mail, "El correo esta vacio"},
                {nick, "correo", mail, "Correo Invalido"},
                {nick, mail, "", "El 2do correo esta vacio"},
                {nick, mail, "x@", "2do Correo Invalido"},
                {nick, mail, "otro@gmail.com", "Los correos no coinciden"}};
        for (String[] c : checks) {
            submit(a, c[0], c[1], c[2]);
            // Asserted with no wait, so these checks answer synchronously on the click.
            assertTrue(c[3], dialogText().contains(c[3]));
        }
        // Well-formed and matching, but not the email seeded for the account.
        submit(a, nick, "otro@gmail.com", "otro@gmail.com");
        awaitDialog("Datos incorrectos, el correo ingresado debe ser el que fue utilizado para registrar tu cuenta.");
        press(DialogInterface.BUTTON_POSITIVE);
        submit(a, nick, mail, mail);
        awaitDialog("En breve se enviará un e-mail a tu correo con tu contraseña.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // The activity is finished right after submitting; after 40 rounds of 50 ms, about 2
        // seconds, there must still be no dialog.
        RecuperarActivity left = Robolectric.buildActivity(RecuperarActivity.class).setup().get();
        submit(left, nick, mail, mail);
        left.finish();
        for (int i = 0; i < 40; i++) {
            sleep(50);
            idle();
        }
        assertNull(dialog());
    }
}
