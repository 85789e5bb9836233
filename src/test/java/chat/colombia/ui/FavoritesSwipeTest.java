/*
 * Puts favourites "ana" and "luis" both in FavoriteStore and in the list's adapter, then swipes
 * row 0 left through a FavoritesController. It expects the listener to get "ana", the adapter to
 * drop to one row and the store to keep only "luis".
 */
package chat.colombia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import chat.colombia.adapters.PendingRemovalAdapter;
import chat.colombia.prefs.FavoriteStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSwipeTest {

    @Test
    public void swipeRemovesTheFavouriteAndReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FavoriteStore store = new FavoriteStore();
        store.addFavorite(activity, "ana");
        store.addFavorite(activity, "luis");

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PendingRemovalAdapter(activity, new ArrayList<>(Arrays.asList("ana", "luis"))));
        activity.setContentView(list);
        // Measuring and laying out the list creates the row view holders; without a layout pass,
        // findViewHolderForAdapterPosition(0) below would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        FavoritesController controller = new FavoritesController(activity, list);
        controller.attach();
        // A one-element array lets the anonymous listener pass the nick out, because a captured
        // local variable must be effectively final.
        final String[] changed = new String[1];
        controller.setOnChangeListener(new FavoritesController.ChangeListener() {
            @Override
            public void onChanged(String nick) {
                changed[0] = nick;
            }
        });

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertTrue(controller.getSwipeDirs(list, row) != 0);
        controller.onSwiped(row, ItemTouchHelper.LEFT);

        assertEquals("ana", changed[0]);
        assertEquals(1, list.getAdapter().getItemCount());
        // The store and the adapter's list were filled separately, so this checks that one swipe
        // updated both.
        assertEquals(Arrays.asList("luis"), store.loadFavorites(activity));
    }
}
