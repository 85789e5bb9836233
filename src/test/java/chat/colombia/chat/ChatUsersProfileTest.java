/*
 * Covers the user-list drawer and the profile dialog. The user-list test runs a connected screen
 * with three peers in one channel: listing, the favourites filter, the search filter, user-menu
 * actions, long press, and input completion through the search button. The profile test feeds the
 * dialog from seeded account records. users lays the list out 480 by 800 on every call so holders
 * exist, and names reads each position's username. search sets the input with the cursor at its
 * end, presses search and returns the result. profile opens the nick's private page and picks its
 * third toolbar entry, then waits for the dialog.
 */
package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;
import chat.colombia.views.ChatsiDrawerLayout;

import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;

public class ChatUsersProfileTest extends ChatTestBase {

    private RecyclerView users() {
        return laidOut(activity.findViewById(R.id.userlist_users), 800);
    }

    private String names() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < users().getAdapter().getItemCount(); i++)
            names.add(text(users().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.username)).trim());
        return names.toString();
    }

    private String search(String text) {
        EditText input = activity.findViewById(R.id.input);
        input.setText(text);
        // The cursor goes at the end so completion works on the last word typed.
        input.setSelection(text.length());
        activity.findViewById(R.id.fab_search).performClick();
        return input.getText().toString();
    }

    /** "Ver perfil" in the menu of the nick's private page. */
    private Dialog profile(String nick) {
        activity.openQuery(nick);
        idle();
        menu(2);
        until(() -> dialog() != null);
        return dialog();
    }

    @Test
    public void theDrawerListsTheUsersAndOpensTheirMenuAndProfile() throws Exception {
        peer("p3ana", "#p3sala");
        peer("p3anibal", "#p3sala");
        peer("p3bea", "#p3sala");
        start("p3yo", true);
        new FavoriteStore().addFavorite(activity, "p3bea");
        join("#p3sala");
        // Waits until the server lists four users, the three peers plus this screen, before the
        // drawer is opened.
        until(() -> activity.getService().getConnection().getIrc().getUsers("#p3sala").length == 4);

        shadowOf(activity).clickMenuItem(R.id.users);
        ChatsiDrawerLayout drawer = activity.findViewById(R.id.drawer_chat);
        // The drawer slides open; 40 steps of 20 ms idling with computeScroll advance the slide
        // until it is open.
        for (int i = 0; i < 40; i++) {
            idleFor(20);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        assertEquals("[@p3ana, p3anibal, p3bea, p3yo]", names());
        assertEquals("P3SALA (4 online)", ((TextView) activity.findViewById(R.id.userlist_title)).getText().toString());
        Button favorites = activity.findViewById(R.id.userlist_change);
        // The button shows the stored favourite count. The first click filters to favourites and
        // the second restores the full list.
        assertEquals("Favoritos (1)", favorites.getText());
        favorites.performClick();
        assertEquals("[p3bea]", names());
        favorites.performClick();
        ((SearchView) activity.findViewById(R.id.userlist_search)).setQuery("AN", false);
        until(() -> users().getAdapter().getItemCount() == 2);
        assertEquals("[@p3ana, p3anibal]", names());

        // In the filtered list, position 1 is p3anibal and position 0 is p3ana. Each tap opens
        // that user's menu titled with the nick.
        users().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("p3anibal\n", text(dialog().findViewById(R.id.toolbar_title)));
        choose("Bloquear");
        assertTrue(IgnoreStore.isIgnored("p3anibal", activity));
        users().findViewHolderForAdapterPosition(0).itemView.performClick();
        choose("Añadir favorito");
        assertTrue(FavoriteStore.isFavorite("p3ana", activity));
        users().findViewHolderForAdapterPosition(0).itemView.performClick();
        choose("Enviar privado");
        idleFor(3500);
        assertEquals(pages().indexOf("p3ana"), pager().getCurrentItem());

        pager().setCurrentItem(pages().indexOf("#p3sala"));
        // A long press in the channel list first announces an ad. After 3500 ms a profile for the
        // peer, which has no account, reports it unregistered.
        users().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        assertTrue(dialogText().contains("Se mostrará un anuncio"));
        idleFor(3500);
        until(() -> dialog() != null && dialogText().contains("Este usuario no está registrado."));

        // "hola p3b" completes the single match p3bea with a trailing space. The same word alone
        // at the start gets "p3bea: ". "p3an" matches two nicks, so the input is unchanged and a
        // list titled "2 coincidencias" opens; its item 1 gives "p3anibal: ".
        assertEquals("hola p3bea ", search("hola p3b"));
        assertEquals("p3bea: ", search("p3b"));
        assertEquals("p3an", search("p3an"));
        assertEquals("2 coincidencias\n", text(dialog().findViewById(R.id.toolbar_title)));
        ((ListView) dialog().findViewById(R.id.searchlist)).performItemClick(null, 1, 1);
        assertEquals("p3anibal: ", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        // No match shows a toast, and empty input shows a hint toast.
        search("zz");
        assertEquals("No hay coincidencias en esta sala.\n", notice());
        search("");
        assertTrue(notice().startsWith("Para autocompletar"));
        // On a private page, the users button only shows a notice.
        pager().setCurrentItem(pages().indexOf("p3ana"));
        shadowOf(activity).clickMenuItem(R.id.users);
        assertTrue(notice().contains("Ahora tienes seleccionado un Privado"));
    }

    @Test
    public void theProfileDialogShowsTheWebProfileOrWhyThereIsNone() throws Exception {
        // The dialog shows the uppercased nick, the comment without HTML, sex and age, country
        // with city, status, and the join date. The pais and ciudad values become "Colombia Cali".
        seed("P4Rosa", "", "pais", "Colombia", "ciudad", " Cali", "sexo", "Mujer", "edad", "30",
                "comentarios", "Me gusta <b>bailar</b> salsa", "estado", "Soltera", "animo", "feliz",
                "condicion", "usuario", "alta", "01/02/2019", "foto", photo());
        start("p4yo", false);
        Dialog dialog = profile("p4rosa");
        assertTrue(dialogText().contains("P4ROSA\nMe gusta bailar salsa\nMujer, 30 años\nColombia Cali\nSoltera\n01/02/2019\n"));
        assertTrue(dialog.findViewById(R.id.profile_emoticon).getBackground() != null);
        ImageView photo = dialog.findViewById(R.id.profile_photo);
        // Polls until the photo's drawable class is PicassoDrawable, which marks the loaded image.
        until(() -> photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        pager().setCurrentItem(0);
        // With status current, the message button moves to the private page after a short delay.
        dialog.findViewById(R.id.profile_message).performClick();
        idleFor(300);
        assertEquals(pages().indexOf("p4rosa"), pager().getCurrentItem());
        profile("p4rosa").findViewById(R.id.profile_fav).performClick();
        assertTrue(FavoriteStore.isFavorite("p4rosa", activity));

        seed("p4off", "", "condicion", "off");
        seed("p4susp", "", "suspendido", "true");
        // p4nadie has no account file, so any leftover file is deleted first.
        Files.deleteIfExists(ACCOUNTS.resolve("p4nadie.properties"));
        profile("p4nadie");
        assertTrue(dialogText().contains("Este usuario no está registrado."));
        profile("p4off");
        assertTrue(dialogText().contains("desactivado por el usuario"));
        profile("p4susp");
        assertTrue(dialogText().contains("SUSPENDIDO"));
    }
}
