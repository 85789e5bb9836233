/*
 * Connects SwipeController to a PendingRemovalAdapter. The adapter's active state decides between
 * marking and removing, and its item text is the name passed to the change listener. The adapter
 * is looked up on every call, so it must be set on the list before the first swipe, and a replaced
 * adapter is picked up.
 */
package chat.colombia.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import chat.colombia.adapters.PendingRemovalAdapter;

/**
 * Swipe to remove on the favourites list.
 */
public class FavoritesController extends SwipeController {

    public FavoritesController(Activity activity, RecyclerView recyclerView) {
        super(recyclerView);
    }

    private PendingRemovalAdapter adapter() {
        return (PendingRemovalAdapter) recyclerView.getAdapter();
    }

    @Override
    boolean isPending() {
        return adapter().isActive();
    }

    @Override
    boolean isMarked(int position) {
        return adapter().isMarked(position);
    }

    @Override
    void markForRemoval(int position) {
        adapter().markForRemoval(position);
    }

    @Override
    void remove(int position) {
        adapter().removeItem(position);
    }

    @Override
    String getName(int position) {
        return adapter().getItem(position);
    }
}
