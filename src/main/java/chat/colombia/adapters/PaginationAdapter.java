/*
 * Shows page buttons for a paged list, one row per PageInfo, and marks the page whose state is
 * true as the current one. setItems swaps in a whole page set with a single redraw, and clearAll
 * empties it. getView hides the button for page number 0 and restyles reused rows, so a highlight
 * or text flags from an earlier page don't carry over.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import chat.colombia.R;
import chat.colombia.message.PageInfo;

import java.util.ArrayList;

public class PaginationAdapter extends ArrayAdapter<PageInfo> {

    /**
     * Starts as an empty list, but the constructor replaces it with the list ArrayAdapter holds.
     */
    private ArrayList<PageInfo> items = new ArrayList<>();
    private Activity activity;

    private class PaginationViewHolder{
        LinearLayout pageContainer;
        Button pageButton;
    }

    public PaginationAdapter(Activity activity, ArrayList<PageInfo> items){
        // ArrayAdapter keeps this same list, so clearAll empties it and getCount counts it.
        // setItems copies its pages into it, so getView and getPageLabel read what getCount counts.
        super(activity, android.R.layout.simple_list_item_1, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Reads the label of the page at a position and throws for a position outside the list.
     */
    public String getPageLabel(int position){ return items.get(position).getLabel(); }

    public void clearAll(){
        clear();
    }

    /**
     * Notifications are switched off so that clear and addAll don't each trigger a redraw. The
     * single notifyDataSetChanged redraws once and, as ArrayAdapter does, turns notify-on-change
     * back on. The copy is taken first so the adapter's own list can be passed in: otherwise clear
     * would empty it before addAll reads it.
     */
    public void setItems(ArrayList<PageInfo> items){
        ArrayList<PageInfo> copy = new ArrayList<>(items);
        setNotifyOnChange(false);
        clear();
        addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PaginationViewHolder holder;

        // A null entry still gets an inflated row, which is returned with whatever an earlier page
        // left in it.
        PageInfo pageInfo = items.get(position);

        if(convertView == null){

            holder = new PaginationViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.item_pagination, parent,false);

            holder.pageContainer = (LinearLayout) convertView.findViewById(R.id.pagecontent);
            holder.pageButton = (Button) convertView.findViewById(R.id.page);

            convertView.setTag(holder);
        } else{
            holder = (PaginationViewHolder) convertView.getTag();
        }

        if (pageInfo!=null){

            // getPage and getState must be non-null, because the number is compared and the state
            // is unboxed without a check.
            Integer pagina = pageInfo.getPage();
            Boolean estado = pageInfo.getState();

            // A page number of 0 hides the button. Any other number, say 4, shows the button with
            // the text "4".
            if (pagina.equals(0))
                holder.pageButton.setVisibility(View.GONE);
            else {
                holder.pageButton.setVisibility(View.VISIBLE);
                holder.pageButton.setText(String.valueOf(pagina));
            }

            // The selected page gets the highlight background plus underlined, bold text; any other
            // page loses them, since rows are reused. Only these flags are changed, so the button's
            // other paint flags are kept.
            if(estado) {
                holder.pageContainer.setBackgroundColor(parent.getContext().getResources().getColor(R.color.colorMain2));
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            } else {
                holder.pageContainer.setBackgroundResource(0);
                holder.pageButton.setPaintFlags(holder.pageButton.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG));
            }
        }

        return convertView;
    }
}
