/*
 * Drives the chat screen's list dialogs with real peers joined to rooms. The window tabs dialog
 * selects, closes, blocks and swipes windows. A block hides a nick's room lines and its private
 * window, while a favourite lets private messages through the private block. The favourites and
 * blocks lists remove entries by their own controls. The channel list is sorted by user count and
 * joins a tapped or typed room. The emoticon picker loads more and inserts into the input.
 */
package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import chat.colombia.R;
import chat.colombia.message.ChatIntents;
import chat.colombia.message.ChatItem;
import chat.colombia.message.MessageQueue;
import chat.colombia.prefs.ChannelStore;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;
import chat.colombia.ui.BlockListController;
import chat.colombia.ui.WindowListController;

import org.junit.Test;

import java.util.Arrays;

public class ChatListsTest extends ChatTestBase {

    /**
     * Opens the tabs dialog from the badge and lays its list out, so view holders can be looked up
     * by position.
     */
    private RecyclerView tabs() {
        activity.findViewById(R.id.badge_content).performClick();
        return laidOut(dialog().findViewById(R.id.tab_list), 800);
    }

    /**
     * A position with no bound holder gives null here, so callers use a freshly laid-out list.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void theTabsDialogListsTheWindowsAndSelectsClosesBlocksAndSwipes() {
        start("p5yo", false);
        chatsi.addWindow(new MessageQueue.UsersQueue("#p5sala"));
        chatsi.addWindow(new MessageQueue.UserQueue("p5ana"));
        chatsi.addWindow(new MessageQueue.UserQueue("p5bea"));
        // Gives p5ana one unread message, shown as the extra 1 line in the tabs list.
        chatsi.getWindow("p5ana").incrementCounter();
        for (String title : new String[]{"#p5sala", "p5ana", "p5bea"})
            activity.sendBroadcast(ChatIntents.create("chat.colombia.conversation.new", title));
        idle();

        RecyclerView list = tabs();
        // The STATUS window counts too, so the three added windows make four.
        assertEquals("Ventanas (4)\n", text(dialog().findViewById(R.id.toolbar_title)));
        assertEquals("STATUS\n#P5SALA\nP5ANA\n1\nP5BEA\n", text(list));
        // Tapping a row closes the dialog and moves the pager to that window, here position 1.
        row(list, 1, R.id.tab_content).performClick();
        assertNull(dialog());
        assertEquals(1, pager().getCurrentItem());

        // Each action takes a new tabs() list: row 3 is p5bea's close and, after that, row 2 is
        // p5ana's block.
        row(tabs(), 3, R.id.tab_close).performClick();
        assertEquals(-1, pages().indexOf("p5bea"));
        assertNull(chatsi.getWindow("p5bea"));
        assertEquals("2\n", text(activity.findViewById(R.id.badge)));
        row(tabs(), 2, R.id.tab_block).performClick();
        assertTrue(IgnoreStore.isIgnored("p5ana", activity));
        assertEquals(-1, pages().indexOf("p5ana"));

        list = tabs();
        // With p5bea closed and p5ana blocked, row 1 is #p5sala; a left swipe closes it, leaving
        // one pager queue.
        new WindowListController(activity, list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(1, pages().getQueueCount());
        assertNull(chatsi.getWindow("#p5sala"));
    }

    @Test
    public void blocksDropLinesFavouritesPassThePrivateBlockAndBothListsRemove() throws Exception {
        Peer ana = peer("p6ana", "#p6sala");
        Peer bea = peer("p6bea", "#p6sala");
        start("p6yo", true);
        join("#p6sala");
        activity.openQuery("p6ana");
        idle();
        // Menu entry 3 on the open private window blocks p6ana and removes that window.
        menu(3);
        assertTrue(IgnoreStore.isIgnored("p6ana", activity));
        assertEquals(-1, pages().indexOf("p6ana"));
        ana.sendMessage("#p6sala", "no me ves");
        // p6bea receives the line, proving it was sent, while this client must never show it.
        until(() -> bea.heard("p6ana", "PRIVMSG #p6sala :no me ves"));
        bea.sendMessage("#p6sala", "yo si");
        until(() -> shows("#p6sala", "yo si"));
        assertFalse(shows("#p6sala", "no me ves"));

        // With key_query set, a private message from a nick that is not a favourite only gives a
        // notice and opens no window.
        prefs().edit().putBoolean(string(R.string.key_query), true).commit();
        bea.sendMessage("p6yo", "primer privado");
        until(() -> notice() != null && notice().contains("p6bea intentó enviarte un mensaje privado"));
        pager().setCurrentItem(pages().indexOf("#p6sala"));
        // The room's last line here comes from p6bea, so its context menu makes that nick a
        // favourite; the next private message then opens a window.
        page("#p6sala").performItemClick(null, lines("#p6sala").size() - 1, 0);
        choose("Añadir favorito");
        bea.sendMessage("p6yo", "segundo privado");
        until(() -> pages().indexOf("p6bea") != -1 && shows("p6bea", "segundo privado"));

        nav(R.id.nav_favorites);
        RecyclerView favorites = laidOut(dialog().findViewById(R.id.fav_list), 800);
        assertEquals("P6BEA\n", text(favorites));
        // Removal is delayed: the nick is still a favourite at once and is gone only after 3
        // seconds of idling.
        row(favorites, 0, R.id.item_close).performClick();
        assertTrue(FavoriteStore.isFavorite("p6bea", activity));
        idleFor(3000);
        assertFalse(FavoriteStore.isFavorite("p6bea", activity));
        nav(R.id.nav_favorites);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.fav_empty).getVisibility());

        nav(R.id.nav_blocks);
        RecyclerView blocks = laidOut(dialog().findViewById(R.id.block_list), 800);
        assertEquals("P6ANA\n", text(blocks));
        // A right swipe on the single blocked row unblocks it, leaving the list empty.
        new BlockListController(activity, blocks).onSwiped(blocks.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertFalse(IgnoreStore.isIgnored("p6ana", activity));
        nav(R.id.nav_blocks);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.block_empty).getVisibility());
    }

    @Test
    public void theChannelListIsSortedByUsersAndJoinsATappedOrTypedRoom() throws Exception {
        peer("p7ana", "#p7grande");
        peer("p7bea", "#p7grande", "#p7chica");
        start("p7yo", true);
        nav(R.id.nav_channellist);
        until(() -> dialog() != null && dialog().findViewById(R.id.chanList) != null);
        ListView rooms = dialog().findViewById(R.id.chanList);
        int grande = -1;
        for (int i = 0; i < rooms.getCount(); i++) {
            ChatItem room = (ChatItem) rooms.getItemAtPosition(i);
            // Each room's user count must not exceed the previous one, proving a descending sort;
            // the same pass finds #p7grande's position.
            assertTrue(i == 0 || ((ChatItem) rooms.getItemAtPosition(i - 1)).getCount() >= room.getCount());
            grande = room.getText().equals("#p7grande") ? i : grande;
        }
        // A row shows the name upper-cased without #, then its count, 2 usuarios for #p7grande.
        assertEquals("P7GRANDE\n2 usuarios\n", text(rooms.getAdapter().getView(grande, null, rooms)));
        rooms.performItemClick(null, grande, grande);
        until(() -> pages().indexOf("#p7grande") != -1);

        // /list in the input opens the same dialog; a typed name plus the join button also joins.
        send("/list");
        until(() -> dialog() != null && dialog().findViewById(R.id.chanList) != null);
        ((EditText) dialog().findViewById(R.id.nameChannel)).setText("#p7chica");
        dialog().findViewById(R.id.joinChannel).performClick();
        until(() -> pages().indexOf("#p7chica") != -1);
        // Joined rooms are stored in join order without the leading #.
        assertEquals(Arrays.asList("p7grande", "p7chica"), new ChannelStore().loadChannels(activity));
    }

    @Test
    public void anEmoticonFromThePickerGoesIntoTheInput() {
        start("p7tu", false);
        EditText input = activity.findViewById(R.id.input);
        input.setText("hola");
        activity.findViewById(R.id.fab_emoticon).performClick();
        GridView grid = dialog().findViewById(R.id.emoView);
        // The picker starts with 12 items; the load button adds 6 more, giving 18, and then hides.
        assertEquals(12, grid.getCount());
        View more = dialog().findViewById(R.id.load_button);
        more.performClick();
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(18, grid.getCount());
        grid.performItemClick(null, 13, 13);
        // The picked item is appended after a space, giving "hola (y)", and the dialog closes.
        assertEquals("hola (y)", input.getText().toString());
        assertNull(dialog());
    }
}
