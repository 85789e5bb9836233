/*
 * Connects SwipeController to a TabAdapter. A swipe closes the tab through removeTab, or marks it
 * when the adapter keeps removals pending. getName isn't overridden, so the change listener
 * receives null.
 */
package chat.colombia.ui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import chat.colombia.R;
import chat.colombia.adapters.TabAdapter;

/**
 * Swipe to close on the list of windows. Only rows that show a close button can be swiped, so the
 * status window stays.
 */
public class WindowListController extends SwipeController {

    public WindowListController(Activity activity, RecyclerView recyclerView) {
        super(recyclerView);
    }

    private TabAdapter adapter() {
        return (TabAdapter) recyclerView.getAdapter();
    }

    @Override
    boolean canSwipe(RecyclerView.ViewHolder holder) {
        // Every row layout must contain a view with the id tab_close, because that view's
        // visibility alone decides whether the row can be swiped.
        return holder.itemView.findViewById(R.id.tab_close).getVisibility() == View.VISIBLE;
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
        adapter().removeTab(position);
    }
}
