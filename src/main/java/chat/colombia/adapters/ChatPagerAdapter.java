/*
 * Feeds a ViewPager with one ListView per chat window, with windows matched by name without regard
 * to case. Each Page pairs a MessageQueue with the MessageAdapter created when the window was
 * added. It holds a ListView only once the pager has instantiated it. instantiateItem returns the
 * Page itself as the pager's key object, and destroyItem, isViewFromObject and getItemPosition all
 * work from that key. Adding or removing a window calls notifyDataSetChanged, so the pager and its
 * tabs re-read positions and titles.
 */
package chat.colombia.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import chat.colombia.core.ChatUiListener;
import chat.colombia.message.ChatMessage;
import chat.colombia.message.MessageQueue;
import chat.colombia.prefs.AppSettings;

import java.util.ArrayList;

/**
 * One page per chat window: the list of its messages. Each window keeps its MessageAdapter from
 * the moment it is added, so lines can be flushed to pages that are not on screen. A tap on a line
 * with a sender goes to onNickClicked, on any other line to onUrlClicked; a long tap always goes to
 * onUrlClicked.
 */
public class ChatPagerAdapter extends PagerAdapter {

    /**
     * The pager's key for one window; view stays null until instantiateItem runs and then holds
     * the last list built for it.
     */
    private static class Page {
        final MessageQueue queue;
        final MessageAdapter adapter;
        View view;

        Page(MessageQueue queue, MessageAdapter adapter) {
            this.queue = queue;
            this.adapter = adapter;
        }
    }

    private final Activity activity;
    private final ArrayList<Page> pages = new ArrayList<>();
    /**
     * The hosting activity must implement ChatUiListener; otherwise the constructor finishes it.
     */
    private ChatUiListener listener;

    public ChatPagerAdapter(Activity activity) {
        this.activity = activity;

        try {
            listener = (ChatUiListener) activity;
        } catch (ClassCastException ex) {
            activity.finish();
        }
    }

    public void add(MessageQueue queue) {
        // Null queues and names already present (ignoring case) are skipped, so a window appears
        // at most once.
        if (queue == null || indexOf(queue.getName()) != -1)
            return;

        pages.add(new Page(queue, new MessageAdapter(activity)));
        notifyDataSetChanged();
    }

    /**
     * Null when there is no page at the position.
     */
    public MessageQueue getQueue(int position) {
        return (position >= 0 && position < pages.size()) ? pages.get(position).queue : null;
    }

    /**
     * position must lie in 0..size-1: ArrayList.remove throws outside it, unlike getQueue, which
     * returns null.
     */
    public void removeQueue(int position) {
        pages.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Linear search where the first match wins; -1 when absent, which add and getMessageAdapter
     * test for.
     */
    public int indexOf(String name) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).queue.getName().equalsIgnoreCase(name))
                return i;
        }

        return -1;
    }

    public int getQueueCount() {
        return pages.size();
    }

    public MessageAdapter getMessageAdapter(String name) {
        int position = indexOf(name);
        return position == -1 ? null : pages.get(position).adapter;
    }

    /**
     * The TabLayout reads the titles again when the adapter changes.
     */
    public void refreshTabs() {
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MessageQueue queue = pages.get(position).queue;
        // A queue of type 3 is titled STATUS whatever its name; other tabs show the name
        // upper-cased.
        return queue.getType() == 3 ? "STATUS" : queue.getName().toUpperCase();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Page page = pages.get(position);
        // A new ListView is built each time the pager needs the page, always over the same
        // adapter, so messages outlive the page being destroyed.
        ListView list = new ListView(activity);

        list.setDivider(null);
        // The list always scrolls to the newest line when the adapter changes.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The setting is read when the list is built, so a change affects only lists built
        // afterwards.
        list.setStackFromBottom(new AppSettings(activity).isStackList());
        list.setAdapter(page.adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = page.adapter.getMessage(position);

                if (message.hasPrefix())
                    listener.onNickClicked(message.getPrefix());
                else
                    listener.onUrlClicked(message.getText());
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onUrlClicked(page.adapter.getMessage(position).getText());
                return true;
            }
        });

        // Kept so that isViewFromObject and destroyItem can match this Page to its list.
        page.view = list;
        container.addView(list);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((Page) object).view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Page) object).view == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // A Page no longer in the list, as after removeQueue, gets POSITION_NONE so the pager
        // destroys it. The others report their new index; removing index 1 of three moves the
        // third page to 1.
        int position = pages.indexOf(object);
        return position == -1 ? POSITION_NONE : position;
    }
}
