/*
 * Binds channel nicks to RecyclerView rows and lets a search text narrow them. names is the full
 * list and shown is what the rows display. Both start as the same list, and each filter pass
 * replaces shown with a new list of matches taken from names. Click listeners are attached once
 * per created view and look up their nick by adapter position at click time, so they stay correct
 * when rows are recycled or the filter changes.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.core.ChatUiListener;
import chat.colombia.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of a channel in the drawer, each with a round letter avatar. A tap asks for the user
 * menu, a long tap for the profile; both pass the nick without its mode prefix. The filter keeps
 * the names that contain the typed text, ignoring case.
 */
public class UserListAdapter2 extends RecyclerView.Adapter<UserListAdapter2.UserViewHolder> implements Filterable {

    /**
     * The full list; never changed here, and the source that every filter pass searches.
     */
    private final ArrayList<String> names;
    /**
     * Either names itself or the last filter result; all positions refer to this list.
     */
    private List<String> shown;
    /**
     * Used only to map a clicked view back to its adapter position.
     */
    private final RecyclerView recyclerView;
    private ChatUiListener listener;

    public UserListAdapter2(Activity activity, ArrayList<String> names, RecyclerView recyclerView) {
        this.names = names;
        this.shown = names;
        this.recyclerView = recyclerView;

        try {
            listener = (ChatUiListener) activity;
        } catch (ClassCastException ex) {
            activity.finish();
        }
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        RoundedLetterView letterView;
        TextView nameView;

        UserViewHolder(View itemView) {
            super(itemView);
            letterView = (RoundedLetterView) itemView.findViewById(R.id.letter);
            nameView = (TextView) itemView.findViewById(R.id.username);
        }
    }

    private String nickAt(View view) {
        // NO_POSITION comes back while the row is being removed or the data is changing; the tap
        // is then ignored.
        int position = recyclerView.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return null;

        // Strips one leading mode sign: "@Ana" gives "Ana", while "@+Ana" keeps its "+".
        return shown.get(position).replaceAll("^[@+&~%]", "");
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_userlist, parent, false);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nick = nickAt(view);
                if (nick != null)
                    listener.onNickSelected(nick);
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String nick = nickAt(view);
                if (nick != null)
                    listener.onProfileRequested(nick);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        String name = shown.get(position);
        // The avatar letter comes from the name without its mode sign; an empty remainder, as for
        // a bare "@", shows "A".
        String letter = name.replaceAll("^[@+&~%]", "");

        holder.nameView.setText(name);
        holder.letterView.setTitleText(letter.isEmpty() ? "A" : letter.substring(0, 1).toUpperCase());
        int[] colors = UserListAdapter.colors;
        // The colour depends only on the lower-cased name, so a nick keeps its colour. Math.abs is
        // applied after %, which keeps the index in 0..length-1 even for a negative hash.
        holder.letterView.setBackgroundColor(colors[Math.abs(letter.toLowerCase().hashCode() % colors.length)]);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null or blank text becomes "", which every name contains, so all names show
                // again.
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                ArrayList<String> matches = new ArrayList<>();

                // A plain substring test on the full name, mode sign included, so "@" matches
                // every name that starts with it.
                for (String name : names) {
                    if (name.toLowerCase().contains(text))
                        matches.add(name);
                }

                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread; swaps in the new list and redraws, leaving names
                // untouched.
                shown = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
