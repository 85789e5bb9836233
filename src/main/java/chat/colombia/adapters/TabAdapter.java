/*
 * Drives a RecyclerView strip of conversation tabs, one per MessageQueue, and reports user actions
 * to the hosting activity, which must implement ChatEventListener. Binding sets each tab's label,
 * buttons, unread badge and highlight from the queue's type and counter and from selectedPosition.
 * Tapping a tab calls selectPage and then setSelected. Closing or blocking calls removeTab, which
 * drops the queue and tells the listener to close the conversation. markForRemoval does the same
 * removal after a three-second delay, during which the tab stays hidden.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.core.ChatEventListener;
import chat.colombia.message.MessageQueue;

import java.util.ArrayList;
import java.util.HashMap;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder>{

    private ArrayList<MessageQueue> tabs;
    private ArrayList<MessageQueue> markedTabs;

    private Activity activity;
    private ChatEventListener listener;

    private Handler handler = new Handler();
    private HashMap<MessageQueue, Runnable> pendingRemovals = new HashMap<>();

    /**
     * Index of the highlighted tab, starting at the first. Only setSelected changes it, and
     * removeTab does not adjust it.
     */
    int selectedPosition = 0;

    boolean active;

    public TabAdapter(Activity activity, ArrayList<MessageQueue> tabs) {
        this.tabs = tabs;
        this.activity = activity;

        markedTabs = new ArrayList<MessageQueue>();

        // If the activity does not implement ChatEventListener, the activity is finished and
        // listener stays null.
        try {
            listener = (ChatEventListener) activity;
        }
        catch (ClassCastException ex){
            activity.finish();
        }
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(v);
    }


    public void markForRemoval(final int position){

        final MessageQueue tab = tabs.get(position);

        if (!markedTabs.contains(tab)) {

            markedTabs.add(tab);
            notifyItemChanged(position);

            // The tab is removed for good after a 3 second delay
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The tab's current index is looked up when the task runs, because other
                    // removals may have shifted its position.
                    removeTab(tabs.indexOf(tab));
                }
            };

            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(tab, pendingRemovalRunnable);
        }
    }


    static class TabViewHolder extends RecyclerView.ViewHolder{

        public View rootView;

        RelativeLayout contentLayout;
        RelativeLayout tabLayout;

        ImageView iconView;
        TextView nameView;
        TextView notificationsView;
        ImageButton closeButton;
        ImageButton blockButton;

        public TabViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;

            contentLayout = (RelativeLayout) itemView.findViewById(R.id.tab_content);
            tabLayout = (RelativeLayout) itemView.findViewById(R.id.tab_layout);

            iconView = (ImageView) itemView.findViewById(R.id.tab_icon);
            nameView = (TextView) itemView.findViewById(R.id.tab_name);
            notificationsView = (TextView) itemView.findViewById(R.id.tab_notifications);
            closeButton = (ImageButton) itemView.findViewById(R.id.tab_close);
            blockButton = (ImageButton) itemView.findViewById(R.id.tab_block);


        }
    }

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(final TabViewHolder holder, final int position) {
        final MessageQueue tab = tabs.get(position);

        // Type 3 shows a fixed STATUS label and no close button, while other types show their name
        // upper-cased. Only type 2 gets a block button.
        if (tab.getType() == 3) {
            holder.nameView.setText("STATUS");
            holder.closeButton.setVisibility(View.GONE);
        }
        else {
            holder.nameView.setText(tab.getName().toUpperCase());
            holder.closeButton.setVisibility(View.VISIBLE);
        }

        if (tab.getType() == 2)
            holder.blockButton.setVisibility(View.VISIBLE);
        else
            holder.blockButton.setVisibility(View.GONE);

        holder.iconView.setBackgroundResource(tab.getIconRes());

        // The badge shows only for a positive counter: a counter of 5 shows "5", and zero or a
        // negative value hides the badge.
        if (tab.getCounter() > 0) {
            holder.notificationsView.setVisibility(View.VISIBLE);
            holder.notificationsView.setText(Integer.toString(tab.getCounter()));
        } else {
            holder.notificationsView.setVisibility(View.GONE);
        }

        // Every bind sets one of the two colours, so a recycled view cannot keep an old highlight.
        if (position == selectedPosition)
            holder.tabLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorHint));
        else
            holder.tabLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));


        // A marked tab stays hidden until its delayed removal runs. Only unmarked tabs get a click
        // listener here.
        if(markedTabs.contains(tab)) {
            holder.tabLayout.setVisibility(View.GONE);
        } else{
            holder.tabLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told first so it can switch the page. The highlight then
                    // moves, and the strip redraws.
                    listener.selectPage(position);
                    setSelected(position);
                }
            });

        }


        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removal here is immediate, without the delay that markForRemoval uses.
                    // Exceptions from removeTab, such as an out-of-range position, are caught.
                    removeTab(position);
                } catch (Exception ex) {
                }
            }
        });

        holder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The name is lower-cased before it is reported, the same form that removeTab
                    // passes to closeConversation.
                    listener.onUserBlocked(tab.getName().toLowerCase());
                    removeTab(position);
                } catch (Exception ex) {
                }
            }
        });

    }

    /**
     * Replaces the list reference without notifying, so the caller must trigger a redraw.
     * markedTabs and selectedPosition keep their values.
     */
    public void setTabs(ArrayList<MessageQueue> items){
        tabs = items;
    }

    public boolean isActive(){ return active; }

    /**
     * The position must be valid, or tabs.get throws before anything changes.
     */
    public void removeTab(int position){

        MessageQueue tab = tabs.get(position);
        if(markedTabs.contains(tab)){
            markedTabs.remove(tab);
        }

        if(tabs.contains(tab)){
            tabs.remove(position);
            listener.closeConversation(tab.getName().toLowerCase(), false);
            // Both the item-removed notice and the full-change notice are sent, so the whole strip
            // rebinds and every position captured by the click listeners is refreshed.
            notifyItemRemoved(position);
            notifyDataSetChanged();
        }
    }

    public boolean isMarked(int position){
        MessageQueue tab = tabs.get(position);
        return markedTabs.contains(tab);
    }

    public void setSelected(int position){

        // -1 is ignored, so a caller can pass a not-found index without clearing the highlight.
        if (position == -1)
            return;

        selectedPosition = position;

        // notifyDataSetChanged rebinds every tab so the previously highlighted tab loses its
        // colour. notifyItemChanged alone would redraw only the new one.
        notifyItemChanged(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }
}
