/*
 * Base of the list adapters here: it keeps the activity, for inflating rows, and the backing list,
 * and answers count, item and id from that list.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over a list of items, one row each; subclasses make the row's view.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

    protected final ArrayList<T> items;
    protected final Activity activity;

    public ItemListAdapter(Activity activity, ArrayList<T> items) {
        this.activity = activity;
        // The list is kept, not copied, so changes made through the caller's reference show up
        // after notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item across insertions or removals.
        return position;
    }
}
