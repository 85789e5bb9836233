/*
 * Base ItemTouchHelper callback for lists where a sideways swipe deletes a row; subclasses supply
 * the adapter operations. getSwipeDirs decides for each row whether a swipe may start. onSwiped
 * then either marks or removes the row and finally calls the change listener. attach must be
 * called once to connect the callback to the list, and rows can never be dragged.
 */
package chat.colombia.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swiping a row sideways removes it through its adapter: at once, or marked for the adapter's
 * delayed removal when the adapter keeps removals pending. A marked row can't be swiped again.
 */
public abstract class SwipeController extends ItemTouchHelper.SimpleCallback {

    public interface ChangeListener {
        void onChanged(String nick);
    }

    protected final RecyclerView recyclerView;
    private ChangeListener listener;

    SwipeController(RecyclerView recyclerView) {
        // No drag directions; swipes to the left and to the right both count.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.recyclerView = recyclerView;
    }

    public void attach() {
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    public void setOnChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    abstract boolean isPending();

    abstract boolean isMarked(int position);

    abstract void markForRemoval(int position);

    abstract void remove(int position);

    /** The name of the row, or null when the list has none to report. */
    String getName(int position) {
        return null;
    }

    /**
     * Allows every row by default; subclasses can restrict it.
     */
    boolean canSwipe(RecyclerView.ViewHolder holder) {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // Blocks the swipe for a row with no adapter position, a row the subclass rejects, or a
        // row already marked while removals are pending.
        if (position == RecyclerView.NO_POSITION || !canSwipe(holder) || (isPending() && isMarked(position)))
            return 0;
        return super.getSwipeDirs(recyclerView, holder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION)
            return;

        // The name is read before the row changes, since after a removal the position can point at
        // another item.
        String name = getName(position);
        if (isPending())
            markForRemoval(position);
        else
            remove(position);

        // The listener runs after either branch and receives null when getName has no name.
        if (listener != null)
            listener.onChanged(name);
    }
}
