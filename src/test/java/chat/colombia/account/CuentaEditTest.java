/*
 * Covers profile editing. Menu entry 0 opens a form prefilled from the seeded account. Saving
 * shows the changes in the profile view and writes them to the stored account properties. Leaving
 * without saving asks first and keeps the stored values. The rotation test rebuilds the activity
 * twice, checking the profile and then the open form.
 */
package chat.colombia.account;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.Spinner;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.fragments.EditProfileFragment;
import chat.colombia.fragments.ProfileFragment;

import org.junit.Test;

/** Account menu, Editar: the form filled from the profile, save_data.php, asking to save on leaving. */
public class CuentaEditTest extends AccountTest {

    /**
     * Returns the spinner's current item. Most spinners are compared through toString; the
     * emoticon spinner's item equals the label String directly.
     */
    static Object selected(CuentaActivity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem();
    }

    @Test
    public void editSavesProfile() throws Exception {
        String nick = newNick("ed");
        CuentaActivity a = openProfile(nick);
        menu(a, 0);
        assertTrue(content(a) instanceof EditProfileFragment);
        assertEquals("Chile", selected(a, R.id.edit_pais).toString());
        assertEquals("Mujer", selected(a, R.id.edit_sexo).toString());
        assertEquals("25", selected(a, R.id.edit_edad).toString());
        assertEquals("Casado/a", selected(a, R.id.edit_estado).toString());
        assertEquals("Feliz", selected(a, R.id.edit_emoticon));
        assertEquals("Santiago", text(a, R.id.edit_ciudad));
        // The form holds the phrase with its tags as stored, while the profile shows it as plain
        // text.
        assertEquals("Hola <i>mundo</i>", text(a, R.id.edit_comentarios));

        ((Spinner) a.findViewById(R.id.edit_estado)).setSelection(5);
        ((Spinner) a.findViewById(R.id.edit_emoticon)).setSelection(15);
        // By the assertions below, position 5 of the estado spinner is Viudo/a and position 15 of
        // the emoticon spinner is stored as Triste.
        type(a, R.id.edit_ciudad, "Arica");
        type(a, R.id.edit_comentarios, "Otra frase");
        click(a, R.id.edit_button1);
        until(() -> content(a) instanceof ProfileFragment && a.findViewById(R.id.profile_estado) != null);
        assertEquals("Estado civil: Viudo/a", text(a, R.id.profile_estado));
        assertEquals("Ubicación: Chile Arica", text(a, R.id.profile_ubicacion));
        assertEquals("Frase: Otra frase", text(a, R.id.profile_frase));
        // The stored mood is the emoticon's label, not its spinner position.
        assertEquals("Triste", account(nick).getProperty("animo"));
    }

    @Test
    public void leavingFormAsksToSave() throws Exception {
        String nick = newNick("lf");
        CuentaActivity a = openProfile(nick);
        menu(a, 0);
        a.onBackPressed();
        awaitDialog("Si editaste tu perfil debes guardar los cambios!");
        // Declining returns to the profile, and estado keeps its seeded Casado/a.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(content(a) instanceof ProfileFragment);
        assertEquals("Casado/a", account(nick).getProperty("estado"));
    }

    @Test
    public void profileAndFormComeBackAfterRotation() throws Exception {
        openProfile(newNick("rp"));
        withNoAnswer(() -> {
            CuentaActivity b = recreate();
            until(() -> dialog() == null);
            // After the first rebuild the menu is reached through the floating menu button; then
            // the activity is rebuilt again with the form showing.
            click(b, R.id.fab_menu);
            pick(0);
            assertTrue(content(recreate()) instanceof EditProfileFragment);
        });
    }
}
