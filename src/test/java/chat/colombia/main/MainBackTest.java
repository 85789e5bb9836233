/*
 * Checks the main screen's double back: the first press shows a toast and the activity is still
 * running a second later, and a second press then finishes it.
 */
package chat.colombia.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chat.colombia.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainBackTest extends MainScreen {

    @Test
    public void backOnceShowsNoticeTwiceExits() {
        MainActivity activity = launch(false);
        activity.onBackPressed();
        idle();
        assertTrue(texts(ShadowToast.getLatestToast().getView())
                .contains("Presiona atrás de nuevo para cerrar la aplicación."));
        idleFor(1000);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idleFor(700);
        assertTrue(activity.isFinishing());
    }
}
