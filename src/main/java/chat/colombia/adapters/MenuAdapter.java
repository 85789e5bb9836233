/*
 * Feeds a list view with menu rows built from a list of ValuePair entries. Each row shows the
 * pair's label as text and uses its value as an image resource. getView reuses an inflated row
 * through a holder kept in the view's tag, and getItem returns the label rather than the pair.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.message.ValuePair;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

    private class MenuViewHolder{

        TextView label;
        ImageView icon;

    }

    /**
     * Held by reference, not copied, so changes the owner makes to this list show once the list
     * view redraws.
     */
    private ArrayList<ValuePair> menuItems;
    private Activity activity;

    public MenuAdapter(Activity activity, ArrayList<ValuePair> menuItems){

        this.menuItems = menuItems;
        this.activity = activity;
    }

    public String getLabel(int position){
        return menuItems.get(position).getLabel();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {

        // Items are exposed as their label strings, so getItem returns the same text as getLabel.
        return getLabel(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a row only while the list is not
        // reordered.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ValuePair item = menuItems.get(position);
        MenuViewHolder holder;

        LayoutInflater inflater =  activity.getLayoutInflater();

        // A new row is inflated and its two views are looked up once. A recycled row gives back
        // the holder stored in its tag, which avoids repeated findViewById calls.
        if(convertView==null){

            holder = new MenuViewHolder();

            convertView = inflater.inflate(R.layout.item_menu, null);

            holder.label = (TextView) convertView.findViewById(R.id.ulabel);
            holder.icon = (ImageView) convertView.findViewById(R.id.uitem);

            convertView.setTag(holder);

        } else {

            holder = (MenuViewHolder) convertView.getTag();
        }

        holder.label.setText(item.getLabel());
        // The pair's value is passed as a drawable resource id.
        holder.icon.setImageResource(item.getValue());

        return convertView;
    }



}
