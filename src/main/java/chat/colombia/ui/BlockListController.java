/*
 * Reuses FavoritesController unchanged. The list's adapter must be a PendingRemovalAdapter, and a
 * swipe reports the row's item to the change listener.
 */
package chat.colombia.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

/**
 * Swipe to remove on the list of blocked users: the same pending removal as the favourites list.
 */
public class BlockListController extends FavoritesController {

    public BlockListController(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }
}
