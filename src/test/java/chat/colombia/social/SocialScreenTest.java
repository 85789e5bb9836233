/*
 * Tests the social screen, which pages through the profiles it fetches from the web API store.
 * Before each test, twelve accounts are written whose creation times fall by one per index, so the
 * first page holds Soc0 to Soc9 and the second Soc10 and Soc11; after each test their files are
 * deleted. The tests reach the screen from the chat drawer and check the card contents and the man
 * and woman colours. They also switch pages, make the server unreachable, and call the two
 * adapters directly.
 */
package chat.colombia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.SocialActivity;
import chat.colombia.adapters.PaginationAdapter;
import chat.colombia.adapters.ProfileAdapter;
import chat.colombia.chat.ChatTestBase;
import chat.colombia.message.PageInfo;
import chat.colombia.message.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The social screen against the web API stand-in of stubs/, whose store it fills. */
public class SocialScreenTest extends ChatTestBase {
    /**
     * The files the setup wrote, kept so removeProfiles deletes exactly those.
     */
    private final List<Path> written = new ArrayList<>();

    @Before
    public void twelveNewestProfiles() throws Exception {
        // Created "in 2100", so they come before every other account: ten on page 1, two on page 2.
        for (int i = 0; i < 12; i++) {
            // Even indexes are men with age Anonimo and odd ones are women whose age is 2 followed
            // by the index, so Soc1 is 21.
            written.add(seed("Soc" + i + "Prueba", "", "creado", String.valueOf(4102444800000L - i), "alta", "01/01/2100",
                    "sexo", i % 2 == 0 ? "Hombre" : "Mujer", "edad", i % 2 == 0 ? "Anonimo" : "2" + i,
                    "pais", "Colombia", "ciudad", "Cali", "estado", "Soltero", "comentarios", "Frase " + i));
        }
    }

    @After
    public void removeProfiles() throws IOException {
        for (Path f : written) {
            // deleteIfExists keeps the cleanup from failing when a file is already gone.
            Files.deleteIfExists(f);
        }
    }

    private static ListView laidOutList(SocialActivity social) {
        // laidOut is asked for 20000 so that the cards of a whole page become children that
        // getChildAt can return.
        return laidOut(social.findViewById(R.id.social_list), 20000);
    }

    private static String nickOf(View card) {
        return ((TextView) card.findViewById(R.id.perfil_nick)).getText().toString();
    }

    private static int backgroundOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void openedFromTheChatDrawerTheFirstPageShowsProfileCards() {
        start("Social", false);
        nav(R.id.nav_social);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SocialActivity.class.getName(), next.getComponent().getClassName());
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class, next).setup().get();
        final ListView list = social.findViewById(R.id.social_list);
        // Profiles arrive from a background request, so the looper is polled until the adapter is
        // filled.
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(10, list.getAdapter().getCount());

        ListView shown = laidOutList(social);
        View man = shown.getChildAt(0);
        View woman = shown.getChildAt(1);
        // The nick is shown in capitals.
        assertEquals("SOC0PRUEBA", nickOf(man));
        // Man and woman cards colour the nick background differently, and both colours are pinned
        // here.
        assertEquals(0xFF2196F3, backgroundOf(man.findViewById(R.id.perfil_nick)));
        assertEquals(0xFFE91E63, backgroundOf(woman.findViewById(R.id.perfil_nick)));
        TextView gender = man.findViewById(R.id.perfil_sexo);
        // An Anonimo age leaves only the sex, with a drawable at its left, index 0 of the compound
        // drawables.
        assertEquals("Hombre", gender.getText().toString());
        assertNotNull(gender.getCompoundDrawables()[0]);
        // A numeric age is added after the sex and a comma.
        assertEquals("Mujer, 21", ((TextView) woman.findViewById(R.id.perfil_sexo)).getText().toString());
        assertEquals("Cali, Colombia", ((TextView) man.findViewById(R.id.perfil_ubicacion)).getText().toString());
        assertEquals("01/01/2100", ((TextView) man.findViewById(R.id.perfil_alta)).getText().toString());

        TextView phrase = man.findViewById(R.id.perfil_frase);
        assertEquals("Frase 0", phrase.getText().toString());
        // The test only needs the toggle to change the phrase's visibility; the starting state is
        // not fixed.
        int before = phrase.getVisibility();
        man.findViewById(R.id.perfil_frase_show).performClick();
        assertNotEquals(before, phrase.getVisibility());

        man.findViewById(R.id.perfil_foto).performClick();
        // Tapping the photo must open a showing dialog that contains an image view.
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertNotNull(photo.findViewById(R.id.imageview));

        ViewGroup pages = social.findViewById(R.id.social_pages);
        // Twelve profiles at ten per page need at least two page buttons, the first labelled 1.
        assertTrue(pages.getChildCount() >= 2);
        assertEquals("1", ((TextView) pages.getChildAt(0).findViewById(R.id.page)).getText().toString());
    }

    @Test
    public void tappingAPageLoadsItAndMarksIt() {
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        final ListView list = social.findViewById(R.id.social_list);
        until(() -> list.getAdapter().getCount() > 0);
        final ViewGroup pages = social.findViewById(R.id.social_pages);
        // The current page's pagecontent has the colorMain2 background.
        int selected = social.getResources().getColor(R.color.colorMain2);
        assertEquals(selected, backgroundOf(pages.getChildAt(0).findViewById(R.id.pagecontent)));

        pages.getChildAt(1).findViewById(R.id.page).performClick();
        // Page two holds the two oldest of the twelve; the list is laid out again on each poll
        // because its cards are rebuilt after the load.
        until(() -> nickOf(laidOutList(social).getChildAt(0)).equals("SOC10PRUEBA"));
        assertEquals("SOC11PRUEBA", nickOf(laidOutList(social).getChildAt(1)));
        assertEquals(selected, backgroundOf(pages.getChildAt(1).findViewById(R.id.pagecontent)));
        View first = pages.getChildAt(0).findViewById(R.id.pagecontent);
        // The first page counts as unmarked if it has no colour background left or has one that is
        // not the selected colour.
        assertTrue(!(first.getBackground() instanceof ColorDrawable) || backgroundOf(first) != selected);
    }

    @Test
    public void noAnswerShowsConnectionError() throws Exception {
        // Every request is sent to a closed port, so the fetch fails, a toast reports the
        // connection error and the list stays empty.
        withNoAnswer(() -> {
            SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
            until(() -> "Error de Conexion".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, ((ListView) social.findViewById(R.id.social_list)).getAdapter().getCount());
        });
    }

    @Test
    public void adaptersShowTheListsTheyAreGivenAndResetReusedPageButtons() {
        SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        ProfileAdapter profiles = new ProfileAdapter(social, new ArrayList<Profile>());
        // setItems alone must change what getCount reports.
        profiles.setItems(new ArrayList<>(Arrays.asList(new Profile("ana", "Mujer", "", "Cali", "", "", "", null))));
        assertEquals(1, profiles.getCount());

        PaginationAdapter pages = new PaginationAdapter(social, new ArrayList<PageInfo>());
        // The view built for the first PageInfo is passed back as the convertView of the second,
        // so any underline, bold or colour background set for the first must be undone.
        pages.setItems(new ArrayList<>(Arrays.asList(new PageInfo(0, true, "0"), new PageInfo(2, false, "2"))));
        assertEquals(2, pages.getCount());
        LinearLayout row = new LinearLayout(social);
        View reused = pages.getView(0, null, row);
        pages.getView(1, reused, row);
        TextView button = reused.findViewById(R.id.page);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("2", button.getText().toString());
        assertEquals(0, button.getPaintFlags() & (Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));
        assertFalse(reused.getBackground() instanceof ColorDrawable);
        // clearAll leaves the adapter empty.
        pages.clearAll();
        assertEquals(0, pages.getCount());
    }
}
