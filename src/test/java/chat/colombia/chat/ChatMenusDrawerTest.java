/*
 * Drives an unconnected chat screen through the toolbar menus of the status, channel and private
 * pages, the navigation drawer entries, and the drawer header and footer controls. It checks each
 * effect on the pages, stored settings, dialogs, toasts and the activities launched. Each start
 * call builds a fresh Chatsi and ChatActivity, so only preferences and the favourite store carry
 * over; the second test depends on this when it restarts and expects no tour. started reads the
 * shadow activity's queue of started intents, so each call uses up one intent and must follow the
 * action that launched it.
 */
package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import chat.colombia.R;
import chat.colombia.message.ChatIntents;
import chat.colombia.message.ChatMessage;
import chat.colombia.message.MessageQueue;
import chat.colombia.prefs.AppSettings;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.showcase.ShowcaseSequence;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChatMenusDrawerTest extends ChatTestBase {

    /**
     * Walks the view tree depth first and reports whether any view is a ShowcaseSequence. The loop
     * condition checks instanceof on every pass, so a leaf view adds only its own test.
     */
    private static boolean hasTour(View view) {
        boolean found = view instanceof ShowcaseSequence;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found |= hasTour(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /**
     * Takes the next started intent and returns its short class name when it names a component,
     * otherwise its data string, as for the rating and link taps. If nothing was started the
     * intent is null and the call throws.
     */
    private String started(ShadowActivity screen) {
        Intent intent = screen.getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
    }

    @Test
    public void statusChannelAndPrivateMenusNickReconnectAndDisconnect() throws Exception {
        // There is no connection, so the pages come only from addWindow and the conversation.new
        // broadcasts that announce each window.
        start("p8yo", false);
        chatsi.addWindow(new MessageQueue.UsersQueue("#p8sala"));
        chatsi.addWindow(new MessageQueue.UserQueue("p8ana"));
        activity.sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", "#p8sala"));
        activity.sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", "p8ana"));
        idle();
        // Installing a second package lets createPackageContext succeed. A broadcast from that
        // context must not add a page, which the -1 index checks. The window is then removed so
        // the pages stay at status 0, #p8sala 1 and p8ana 2.
        PackageInfo other = new PackageInfo();
        other.packageName = "otra.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "otra.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        chatsi.addWindow(new MessageQueue.UserQueue("p8otro"));
        activity.createPackageContext("otra.app", 0).sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", "p8otro"));
        idle();
        assertEquals(-1, pages().indexOf("p8otro"));
        chatsi.removeWindow("p8otro");
        chatsi.getWindow("status").addMessage(new ChatMessage("linea"));
        activity.flushPending("status");

        // On status, the second menu entry empties the line that was just flushed.
        pager().setCurrentItem(0);
        menu(1);
        assertEquals(0, pages().getMessageAdapter("status").getCount());
        // On the private page, entry 4 stores the nick as a favourite and close drops the page.
        // Entry 2 then opens the channel's user list, titled with the uppercased channel and its
        // count. Entry 0 leaves only one queue.
        pager().setCurrentItem(2);
        menu(4);
        assertTrue(FavoriteStore.isFavorite("p8ana", activity));
        shadowOf(activity).clickMenuItem(R.id.close);
        assertEquals(-1, pages().indexOf("p8ana"));
        menu(2);
        assertEquals("P8SALA (0 online)\n", text(activity.findViewById(R.id.userlist_title)));
        menu(0);
        assertEquals(1, pages().getQueueCount());

        // A two-letter nick is rejected in the dialog with the short-nickname message.
        nav(R.id.nav_changenick);
        ((EditText) dialog().findViewById(R.id.nicktext)).setText("p8");
        dialog().findViewById(R.id.nickchange).performClick();
        assertEquals(string(R.string.validation_short_nickname) + "\n", text(dialog().findViewById(R.id.nickerror)));
        // Reconnect shows a dialog that goes away by itself within 3000 ms, after which the
        // connection state reads 1.
        nav(R.id.nav_reconnect);
        assertTrue(dialogText().contains("Reconectando"));
        idleFor(3000);
        assertNull(dialog());
        assertEquals(1, chatsi.getConnectionState());

        // Confirming disconnect starts MainActivity with ISCLOSE true, finishes this screen and
        // sets the state to 0.
        nav(R.id.nav_disconnect);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(".activity.MainActivity", main.getComponent().getShortClassName());
        assertTrue(main.getBooleanExtra("ISCLOSE", false) && activity.isFinishing());
        assertEquals(0, chatsi.getConnectionState());
    }

    @Test
    public void drawerHeaderFooterItemsTourAndLineTaps() throws Exception {
        // The stored nick fills the header. The tour is attached on this start and the first-chat
        // flag is already cleared.
        prefs().edit().putString(string(R.string.key_my_nick), "p8tu").commit();
        start("p8tu", false);
        ShadowActivity screen = shadowOf(activity);
        assertEquals("p8tu\n", text(activity.findViewById(R.id.profileNick)));
        // The header photo loads asynchronously, so the test polls for it instead of asserting at
        // once.
        until(() -> ((ImageView) activity.findViewById(R.id.profilePhoto)).getDrawable() != null);
        assertTrue(hasTour(activity.getWindow().getDecorView()));
        assertFalse(new AppSettings(activity).isFirstChat());

        // Footer controls write straight to AppSettings. The query toggle blocks privates and
        // shows a toast. Progress 20 becomes font size 20 and its label. Rating opens the
        // google_play address and records that the user rated.
        activity.findViewById(R.id.footer_query).performClick();
        assertTrue(new AppSettings(activity).isQueryBlocked() && notice().startsWith("Has BLOQUEADO"));
        ((SeekBar) activity.findViewById(R.id.footer_fontsize)).setProgress(20);
        assertEquals("Tamaño de fuente: 20\n", text(activity.findViewById(R.id.footer_fontsize_text)));
        assertEquals(20, new AppSettings(activity).getFontSize());
        activity.findViewById(R.id.rating).performClick();
        assertEquals(string(R.string.google_play), started(screen));
        assertTrue(new AppSettings(activity).isRatings());

        // Social is started plainly, while account and settings are started for a result, so they
        // are read from the for-result queue and answered with receiveResult.
        nav(R.id.nav_social);
        assertEquals(".activity.SocialActivity", started(screen));
        nav(R.id.nav_account);
        Intent account = screen.getNextStartedActivityForResult().intent;
        assertEquals(".activity.CuentaActivity", account.getComponent().getShortClassName());
        // Preferences are written before the result arrives because the screen rereads them on
        // RESULT_OK. Auth plus a photo address make the header background load.
        prefs().edit().putBoolean(string(R.string.key_auth), true).putString(string(R.string.key_my_pic), photo()).commit();
        screen.receiveResult(account, Activity.RESULT_OK, null);
        until(() -> ((ImageView) activity.findViewById(R.id.profileBackground)).getDrawable() != null);
        nav(R.id.nav_settings);
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(".activity.SettingsActivity", settings.getComponent().getShortClassName());
        // Background colour 0xFF112233 must reach the chat background, and query false must
        // uncheck the footer toggle.
        prefs().edit().putInt(string(R.string.key_color_background), 0xFF112233).putBoolean(string(R.string.key_query), false).commit();
        screen.receiveResult(settings, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(0xFF112233, ((ColorDrawable) activity.findViewById(R.id.background_chat).getBackground()).getColor());
        assertFalse(((Checkable) activity.findViewById(R.id.footer_query)).isChecked());

        chatsi.getWindow("status").addMessage(new ChatMessage("mira www.perfiles.example/fotos ya"));
        chatsi.getWindow("status").addMessage(new ChatMessage("sin enlace"));
        activity.flushPending("status");
        page("status").performItemClick(null, 0, 0);
        assertEquals("http://www.perfiles.example/fotos", started(screen));
        page("status").performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("sin enlace", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Restarting with the same preferences must not attach the tour again.
        start("p8tu", false);
        assertFalse(hasTour(activity.getWindow().getDecorView()));
    }
}
