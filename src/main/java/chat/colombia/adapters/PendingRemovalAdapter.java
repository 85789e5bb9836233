/*
 * Shows a list of names in a RecyclerView. Tapping a row's close button hides that row's content
 * at once and deletes the row three seconds later. markForRemoval records the name in markedItems
 * and posts a delayed task on a Handler. When the task runs, removeItem finds the name's current
 * index, drops it from both lists and calls removeStored, which deletes the matching favourite.
 * Names are compared by equality, so equal names share one mark.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.prefs.FavoriteStore;

import java.util.ArrayList;
import java.util.HashMap;

public class PendingRemovalAdapter extends RecyclerView.Adapter<PendingRemovalAdapter.ItemViewHolder>{

    /**
     * Held by reference, and removeItem deletes from this same list, so the caller's list shrinks
     * with it.
     */
    private ArrayList<String> items;
    private ArrayList<String> markedItems;

    private Activity activity;

    /**
     * Created with no looper argument, so delayed removals run on the looper of the thread that
     * built the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Maps each marked name to the delayed task that will remove it.
     */
    private HashMap<String, Runnable> pendingRemovals = new HashMap<>();

    boolean active;

    public PendingRemovalAdapter(Activity activity, ArrayList<String> items) {
        this.items = items;
        this.activity = activity;

        markedItems = new ArrayList<String>();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new ItemViewHolder(v);
    }

    public String getItem(int position){ return items.get(position); }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final String item = items.get(position);
        // The name is shown upper-cased, while the stored value keeps its case, and that stored
        // value is what removeStored receives.
        holder.nameView.setText(item.toUpperCase());
        // A marked name hides the row's content while it waits out the delay. Rows are recycled,
        // so visibility is set both ways on every bind.
        if(markedItems.contains(item)){
            holder.contentLayout.setVisibility(View.GONE);
        } else{
            holder.contentLayout.setVisibility(View.VISIBLE);
        }
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses the holder's current adapter position rather than the bound position,
                    // because earlier removals can shift rows after binding. An exception from an
                    // unusable position is caught here.
                    markForRemoval(holder.getAdapterPosition());
                } catch (Exception ex) {
                }
            }
        });

    }

    public boolean isActive(){ return active; }

    public void markForRemoval(final int position){
        final String item = items.get(position);
        // A name that is already marked is ignored, so tapping twice posts only one removal.
        if(!markedItems.contains(item)){
            markedItems.add(item);
            notifyItemChanged(position);

            // The item is removed for good after a 3 second delay
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up when the task runs, because rows removed in the
                    // meantime shift positions.
                    removeItem(items.indexOf(item));
                }
            };

            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(item, pendingRemovalRunnable);
        }

    }

    /**
     * Deletes the row and its stored entry. The position must be within range, or items.get
     * throws before anything changes.
     */
    public void removeItem(int position){
        final String item = items.get(position);

        if(markedItems.contains(item)){
            markedItems.remove(item);
        }
        if(items.contains(item)){
            items.remove(position);
            notifyItemRemoved(position);

            removeStored(item);

        }
    }

    /**
     * Deletes the stored entry of a removed row, here the favourite.
     */
    protected void removeStored(String item){
        // A new FavoriteStore is created for each removal and is given the activity and the name
        // as stored.
        FavoriteStore fs = new FavoriteStore();
        fs.removeFavorite(activity,item);
    }

    /**
     * Checks by name, so any row whose name equals a marked name reports true.
     */
    public boolean isMarked(int position){
        String item = items.get(position);
        return markedItems.contains(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Static, so it holds no reference to the adapter. It looks its three views up once per
     * inflated row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{

        public View rootView;

        RelativeLayout contentLayout;
        TextView nameView;
        ImageButton closeButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            contentLayout = (RelativeLayout) itemView.findViewById(R.id.item_content);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            closeButton = (ImageButton) itemView.findViewById(R.id.item_close);

        }
    }

}
