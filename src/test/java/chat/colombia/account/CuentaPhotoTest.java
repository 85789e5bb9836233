/*
 * Tests the photo screen. Buscar shows a warning, then a chooser wrapping a GET_CONTENT request,
 * whose answer the test supplies directly. A JPEG within the size limit shows its details and is
 * uploaded, and the stored foto URL then serves the same bytes. Other extensions, oversize files
 * and an answer with no data each get an error dialog. Deleting clears the stored foto.
 */
package chat.colombia.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import chat.colombia.R;
import chat.colombia.activity.CuentaActivity;
import chat.colombia.fragments.PhotoFragment;
import chat.colombia.fragments.ProfileFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Cambiar Foto: the chooser, the checks of the picked file, upload.php, delete_pic.php. */
public class CuentaPhotoTest extends AccountTest {

    /**
     * The storage read permission is granted before the screen opens; menu entry 1 then shows the
     * photo fragment.
     */
    CuentaActivity openPhoto(String nick) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CuentaActivity a = openProfile(nick);
        menu(a, 1);
        assertTrue(content(a) instanceof PhotoFragment);
        return a;
    }

    /** Buscar, the warning, then the chooser answers with the given result. */
    void choose(CuentaActivity a, Intent result) {
        click(a, R.id.buscar);
        awaitDialog("Esta prohibido utilizar fotos");
        press(DialogInterface.BUTTON_POSITIVE);
        // The chooser must wrap a GET_CONTENT intent; its result is then delivered as RESULT_OK
        // with the given data.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        until(() -> true);
    }

    /**
     * Puts the file's URI in the data, as a chooser result would carry it.
     */
    static Intent file(File f) {
        return new Intent().setData(Uri.fromFile(f));
    }

    @Test
    public void uploadsPickedJpeg() throws Exception {
        String nick = newNick("up");
        CuentaActivity a = openPhoto(nick);
        // The name has a space and an upper-case extension, so the details line shows both as
        // given.
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Mi Foto.JPEG");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        choose(a, file(jpg));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cargar).getVisibility());
        String details = text(a, R.id.details);
        // A 16x16 JPEG is far below 0.01 MB, so the size reads 0.00 or 0,00, depending on the
        // locale's decimal separator.
        assertTrue(details, details.contains("Nombre: Mi Foto.JPEG") && details.contains("Extensión: .JPEG")
                && details.matches("(?s).*Tamaño: 0[.,]00MB.*"));
        // requested collects the URIs fetched during the upload; the expected list ends with a
        // reload of cuenta.php.
        List<URI> sent = requested(() -> {
            click(a, R.id.cargar);
            until(() -> content(a) instanceof ProfileFragment);
        });
        assertEquals("[https://www.app-host.example/, https://www.app-host.example/mobile/cuenta.php]",
                sent.toString());
        String foto = account(nick).getProperty("foto");
        // The stored foto URL must serve exactly the bytes of the picked file.
        try (InputStream in = new URL(foto).openStream()) {
            assertArrayEquals(Files.readAllBytes(jpg.toPath()), in.readAllBytes());
        }
        // The profile photo ends up as a Picasso drawable once the new image has loaded.
        until(() -> ((android.widget.ImageView) a.findViewById(R.id.profile_photo)).getDrawable()
                .getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void rejectsOtherFiles() throws Exception {
        CuentaActivity a = openPhoto(newNick("rf"));
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        choose(a, file(png));
        // A valid PNG is still refused, on its extension alone.
        awaitDialog("Solo se admiten imágenes de extensión jpg, JPG, jpeg o JPEG");
        press(DialogInterface.BUTTON_POSITIVE);
        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grande.jpg");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 4 * 1048576 + 1 = 4194305 bytes, one byte over 4 MiB; the extension passes, so only
            // the size check can refuse it.
            f.setLength(4 * 1048576 + 1);
        }
        choose(a, file(big));
        awaitDialog("Solo se admiten imágenes hasta 4 MB");
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty Intent has no data URI, which gives the generic error; the upload button stays
        // hidden throughout.
        choose(a, new Intent());
        awaitDialog("Ha ocurrido un error");
        assertEquals(View.GONE, a.findViewById(R.id.cargar).getVisibility());
    }

    @Test
    public void deletesPhoto() throws Exception {
        String nick = newNick("dp");
        CuentaActivity a = openPhoto(nick);
        // Seeded after the screen opened, so the account has a foto for delete_pic.php to clear to
        // an empty string.
        seed(nick, "clave1", "foto", "http://www.app-host.example/mobile/fotos/0a.jpg");
        click(a, R.id.eliminar);
        awaitDialog("Seguro deseas eliminar tu foto de perfil?");
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> content(a) instanceof ProfileFragment);
        assertEquals("", account(nick).getProperty("foto"));
    }
}
