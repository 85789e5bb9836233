/*
 * Holds the chat log shown in a list view, capped at 150 messages by dropping the oldest when a
 * new one goes past the limit. Messages arrive one at a time through addMessage, or from the head
 * of a pending queue through addLatest, and each change triggers a redraw. getView styles every
 * row from AppSettings on each bind, so font size and text colour changes show on the next redraw.
 */
package chat.colombia.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.message.ChatMessage;
import chat.colombia.prefs.AppSettings;

import java.util.ArrayDeque;
import java.util.LinkedList;

public class MessageAdapter extends BaseAdapter {

    private class MessageViewHolder{
        TextView messageView;
    }

    private final LinkedList<ChatMessage> messages;
    private final Context context;
    private AppSettings settings;

    /**
     * Cap on stored messages. With 150 stored, adding a 151st removes index 0, so the count stays
     * at 150.
     */
    private int maxSize = 150;

    /**
     * Package-private, so only classes in this package can create it. The message list starts
     * empty.
     */
    MessageAdapter(Context context){

        this.context = context;
        messages = new LinkedList<>();

        settings = new AppSettings(context);
    }

    public ChatMessage getMessage(int position){
        return messages.get(position);
    }

    public void clear(){
        messages.clear();
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage msg){

        messages.add(msg);

        if (messages.size()>maxSize )
            messages.remove(0);

        notifyDataSetChanged();
    }

    /**
     * Takes only the first pending message, because getFirst reads without removing, so the queue
     * is left as it was. The list redraws even when the queue is empty.
     */
    public void addLatest(ArrayDeque<ChatMessage> pending){

        if (pending.size()>0) {
            try {
                messages.add(pending.getFirst());
                if (messages.size()>maxSize )
                    messages.remove(0);
            }
            catch(Exception ex){
            }
        }

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return getMessage(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder;

        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_message,parent,false);
            holder = new MessageViewHolder();
            holder.messageView = (TextView) convertView.findViewById(R.id.item_message);
            convertView.setTag(holder);
        } else{
            holder = (MessageViewHolder) convertView.getTag();
        }

        holder.messageView.setLinksClickable(false);
        // Messages use 80 percent of the configured font size in sp, so a setting of 20 gives
        // 16sp.
        holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(settings.getFontSize()*0.80));
        // The colour setting is parsed on every bind. It must be a form Color.parseColor accepts,
        // such as #RRGGBB, or the call throws.
        holder.messageView.setTextColor(Color.parseColor(settings.getTextColor()));
        holder.messageView.setTypeface(Typeface.SANS_SERIF);

        ChatMessage msg = messages.get(position);
        holder.messageView.setText(msg.buildText(context));

        return convertView;
    }

}
