/*
 * Supplies square image cells for an emoticon grid. Each cell shows the drawable of one ValuePair,
 * and getEmoticon returns that pair's text code for a tapped position.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import chat.colombia.message.ValuePair;

import java.util.ArrayList;

/**
 * The emoticon picker's cells: each pair holds the code (label) and its image (value).
 */
public class EmoticonAdapter extends ItemListAdapter<ValuePair> {

    public EmoticonAdapter(Activity activity, ArrayList<ValuePair> items) {
        super(activity, items);
    }

    public String getEmoticon(int position) {
        return items.get(position).getLabel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;

        if (image == null) {
            // Converts 40 density-independent pixels to physical pixels, e.g. 80 px at density
            // 2.0; size and scale type are set once, on new cells only.
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            image = new ImageView(activity);
            image.setLayoutParams(new GridView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Recycled cells only get their image replaced; getValue is used as a drawable resource
        // id.
        image.setImageResource(items.get(position).getValue());
        return image;
    }
}
