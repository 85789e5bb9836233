/*
 * Checks the startup notice. A stored notice whose id is newer than the last one seen is shown
 * only when the launch carries ISCLOSE, and accepting it records its id as seen. With no new
 * notice, the screen fetches alert.properties from the web API store and saves it, so it is shown
 * on the next launch.
 */
package chat.colombia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import chat.colombia.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MainNoticeTest extends MainScreen {

    @Test
    public void storedNoticeShowsOnceAndAcceptMarksItSeen() {
        prefs().edit().putInt(string(R.string.key_json_id), 7).putInt(string(R.string.key_json_last), 3)
                .putString(string(R.string.key_json_message), "Nueva versión disponible").commit();
        // Id 7 is newer than the last seen 3, yet a launch without ISCLOSE must show nothing.
        launch(false);
        assertNull(dialog());

        launch(true);
        assertEquals("Nueva versión disponible", dialogTexts().get(0));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs().getInt(string(R.string.key_json_last), 0));

        launch(true);
        assertNull(dialog());
    }

    @Test
    public void withoutNewNoticeAlertPhpIsAskedAndItsNoticeStored() throws Exception {
        Path alert = WEBAPI.resolve("alert.properties");
        // Served as the current alert; it is deleted in finally so later tests find no alert.
        Files.write(alert, "ID=12\nSTATUS=1\nMENSAJE=Mantenimiento hoy\n".getBytes("UTF-8"));
        try {
            launch(true);
            // The fetch runs in the background, so the looper is polled until the id appears, and
            // no dialog is shown on this first launch.
            until(() -> prefs().getInt(string(R.string.key_json_id), 0) == 12);
            assertEquals("Mantenimiento hoy", prefs().getString(string(R.string.key_json_message), null));
            assertNull(dialog());

            launch(true);
            assertEquals("Mantenimiento hoy", dialogTexts().get(0));
        } finally {
            Files.delete(alert);
        }
    }
}
