/*
 * Inflates item_menu rows for the user menu entries and exposes each entry's action code by
 * position, so callers can act on a choice without touching the items.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.message.UserMenuItem;

import java.util.ArrayList;

/**
 * The entries of the user menu, each with its icon; getAction gives the code of the chosen one.
 */
public class UserMenuAdapter extends ItemListAdapter<UserMenuItem> {

    public UserMenuAdapter(Activity activity, ArrayList<UserMenuItem> items) {
        super(activity, items);
    }

    /**
     * Throws for a position outside the list, as ArrayList.get does.
     */
    public int getAction(int position) {
        return items.get(position).getAction();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated; a recycled row just gets its label and icon replaced, so
        // both must be set on every call.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(R.layout.item_menu, null);

        // getIcon is used as a drawable resource id for the ImageView.
        UserMenuItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.ulabel)).setText(item.getLabel());
        ((ImageView) convertView.findViewById(R.id.uitem)).setImageResource(item.getIcon());

        return convertView;
    }
}
