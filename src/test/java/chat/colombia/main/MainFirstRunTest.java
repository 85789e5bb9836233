/*
 * Checks the main screen's first-run behavior: the four-step tour overlay, the run counter kept in
 * preferences, and the rating dialog, which appears on a later launch and stops once the user has
 * rated.
 */
package chat.colombia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import chat.colombia.R;
import chat.colombia.activity.MainActivity;
import chat.colombia.showcase.ShowcaseSequence;

import java.util.Arrays;

import org.junit.Test;

public class MainFirstRunTest extends MainScreen {

    /**
     * The tour is a ShowcaseSequence child of the window's decor view; null means it has removed
     * itself.
     */
    static ShowcaseSequence tour(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShowcaseSequence) return (ShowcaseSequence) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tourShowsFourScreensOnFirstRunOnly() {
        // Removing key_first_main makes the next launch a first run.
        prefs().edit().remove(string(R.string.key_first_main)).commit();
        MainActivity activity = launch(false);
        ShowcaseSequence tour = tour(activity);
        String[][] screens = {
                {"INGRESA TU NICK", "Escoge un apodo para conectarte al chat.", "Siguiente"},
                {"ACEPTA LOS TERMINOS", "Debes ser mayor de 18 años de edad para ingresar.", "Siguiente"},
                {"CONECTATE", "Chatea sin límites y totalmente gratis en " + activity.getString(R.string.app_name) + ".", "Siguiente"},
                {"OPCIONAL", "Registrando una cuenta podrás proteger tu nick y crear tu propio perfil.", "Comenzar"}};
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // onTouchEvent returns false while the tour is showing and true once it has finished,
        // checked after the loop.
        assertFalse(tour.onTouchEvent(touch));
        for (String[] screen : screens) {
            assertEquals(Arrays.asList(screen), texts(tour));
            ViewGroup panel = (ViewGroup) tour.getChildAt(0);
            // The panel's last child is the button that moves on (Siguiente, then Comenzar on the
            // fourth screen); idle lets the next screen show.
            panel.getChildAt(panel.getChildCount() - 1).performClick();
            idle();
        }
        assertTrue(tour.onTouchEvent(touch));
        assertNull(tour(activity));
        // The run number is 1 after the first launch and 2 after the second, which shows no tour.
        assertEquals(1, prefs().getInt(string(R.string.key_run_number), -1));

        MainActivity second = launch(false);
        assertNull(tour(second));
        assertEquals(2, prefs().getInt(string(R.string.key_run_number), -1));
    }

    @Test
    public void ratingAskedAtListedCountsUntilRated() {
        // From a stored 9, the first launch shows no dialog and the second asks to rate; the count
        // rises by one per launch.
        prefs().edit().putInt(string(R.string.key_run_number), 9).commit();
        MainActivity activity = launch(false);
        assertNull(dialog());

        activity = launch(false);
        assertTrue(dialogTexts().contains("Valorar"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Rating opens the google_play string with ACTION_VIEW and stores key_ratings true.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.google_play), store.getDataString());
        assertTrue(prefs().getBoolean(string(R.string.key_ratings), false));

        // After rating, a launch from a stored 15 shows no dialog.
        prefs().edit().putInt(string(R.string.key_run_number), 15).commit();
        launch(false);
        assertNull(dialog());
    }
}
