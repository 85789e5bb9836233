/*
 * Lists user names, each beside a round badge that shows the name's first letter. The badge colour
 * is drawn at random from a fixed palette. Rows reuse their holder through the view tag, and a new
 * colour is picked on every bind, so a name's badge colour can change when its row redraws.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.views.RoundedLetterView;

import java.util.ArrayList;
import java.util.Random;

public class UserListAdapter extends ArrayAdapter<String>{

    /**
     * Replaced in the constructor by the list ArrayAdapter holds, so getView and getCount see the
     * same names.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private Activity activity;

    private class UserViewHolder{
        RoundedLetterView letterView;
        TextView nameView;
    }

    /**
     * Palette sampled by getView, where any entry can be picked for any row.
     */
    static final int[] colors = new int[]{
            0xFFFF6D00,
            0xFFD500F9,
            0xFFF44336,
            0xFF9C27B0,
            0xFF673AB7,
            0xFF2962FF,
            0xFF0D47A1,
            0xFFE37300,
            0xFF4CAF50,
            0xFF00838F,
            0xFF7C4DFF,
            0xFFD500F9,
            0xFF00B0FF,
            0xFF3F51B5,
            0xFF827717,
            0xFFEF6C00,
            0xFFF57800,
            0xFFb30F0F,
            0xFFE040FB
    };


    public UserListAdapter(Activity activity, ArrayList<String> items){

        super(activity, android.R.layout.simple_list_item_1, items);
        this.names = items;
        this.activity = activity;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserViewHolder holder;
        String name = names.get(position);

        // nextInt(colors.length) returns an index from 0 to length minus 1, so the pick stays
        // inside the array. A new Random is created on each call.
        int randomColor = colors[new Random().nextInt(colors.length)];

        if (convertView==null){

            holder = new UserViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_userlist, parent, false);
            holder.letterView = (RoundedLetterView) convertView.findViewById(R.id.letter);
            holder.nameView = (TextView) convertView.findViewById(R.id.username);

            convertView.setTag(holder);
        } else{
            holder = (UserViewHolder) convertView.getTag();
        }

        // A null name leaves the recycled row showing the name and badge from its previous bind.
        if (name!= null) {

            holder.nameView.setText(name);

            // An empty name shows "A" in the badge. Otherwise the badge shows the first character
            // upper-cased, so "user" shows "U".
            if (name.length()==0){
                holder.letterView.setTitleText("A");

            }else{
                holder.letterView.setTitleText(name.substring(0,1).toUpperCase());
            }

            holder.letterView.setBackgroundColor(randomColor);

        }

        return convertView;

    }

}
