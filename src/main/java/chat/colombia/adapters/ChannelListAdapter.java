/*
 * Adapts channel list items to two-line rows, with the channel name on top and its user count
 * below.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.colombia.message.ChatItem;

import java.util.ArrayList;

/**
 * The rooms of the server's channel list: name and number of users.
 */
public class ChannelListAdapter extends ItemListAdapter<ChatItem> {

    public ChannelListAdapter(Activity activity, ArrayList<ChatItem> items) {
        super(activity, items);
    }

    /**
     * Returns the raw stored name, still with its leading '#', unlike the title shown in the row.
     */
    public String getChannelName(int position) {
        return items.get(position).getText();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a null convertView inflates a new platform two-line
        // layout.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);

        // The title drops one leading '#' and is upper-cased, e.g. "#amigos" becomes "AMIGOS"; the
        // second line reads like "12 usuarios".
        ChatItem item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getText().replaceFirst("^#", "").toUpperCase());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getCount() + " usuarios");

        return convertView;
    }
}
