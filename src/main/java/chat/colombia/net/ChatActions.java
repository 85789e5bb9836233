/*
 * Thin layer over three preference stores and Android intents. Each call creates a fresh store and
 * writes through the activity context. The link helpers find URLs with one pattern, open them with
 * ACTION_VIEW, and fall back to copying text.
 */
package chat.colombia.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import chat.colombia.core.ChatUiListener;
import chat.colombia.prefs.ChannelStore;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the chat does with a name or a line: saved channels (without "#", lower case), blocked
 * users, favourites, links and the clipboard. A name is saved once.
 */
public class ChatActions {
    private static final Pattern URL = Pattern.compile("(?:https?://|www\\.)[^\\s]+", Pattern.CASE_INSENSITIVE);

    private final Activity activity;

    public ChatActions(Activity activity, ChatUiListener listener) {
        this.activity = activity;
    }

    /**
     * Normalises a name for storage: " #Bogota " becomes "bogota", and only one leading # is
     * removed.
     */
    private static String channelName(String channel) {
        String name = channel.trim().toLowerCase();
        return name.startsWith("#") ? name.substring(1) : name;
    }

    public void addChannel(String channel) {
        ChannelStore store = new ChannelStore();
        ArrayList<String> saved = store.loadChannels(activity);

        // A null list counts as empty, so the first channel is always added; the name is
        // normalised before both the check and the write.
        if (saved == null || !saved.contains(channelName(channel)))
            store.addChannel(activity, channelName(channel));
    }

    public void removeChannel(String channel) {
        new ChannelStore().removeChannel(activity, channelName(channel));
    }

    public void blockUser(String nick) {
        // The membership check comes first, so repeated blocks never store the same nick twice;
        // addFavorite follows the same rule.
        if (!isBlocked(nick))
            new IgnoreStore().addIgnore(activity, nick);
    }

    public void unblockUser(String nick) {
        new IgnoreStore().removeIgnore(activity, nick);
    }

    public boolean isBlocked(String nick) {
        return IgnoreStore.isIgnored(nick, activity);
    }

    public void addFavorite(String nick) {
        if (!isFavorite(nick))
            new FavoriteStore().addFavorite(activity, nick);
    }

    public void removeFavorite(String nick) {
        new FavoriteStore().removeFavorite(activity, nick);
    }

    public boolean isFavorite(String nick) {
        return FavoriteStore.isFavorite(nick, activity);
    }

    /**
     * Opens the link in a browser; when nothing can open it, the text (or the link) is copied.
     */
    public void openLink(String url, String text) {
        Uri uri = Uri.parse(url.toLowerCase().startsWith("www.") ? "http://" + url : url);

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, an empty text falls back to copying the url itself.
            copyToClipboard(text.isEmpty() ? url : text, activity);
        }
    }

    /**
     * The last http(s) or www link of the text, or null when it has none.
     */
    public static String extractLastUrl(String text) {
        String url = null;
        Matcher matcher = URL.matcher(text);

        while (matcher.find())
            url = matcher.group();

        return url;
    }

    public static void copyToClipboard(String text, Context ctx) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);

        // If the clipboard service is missing, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("chat", text));
            Toast.makeText(ctx, "Texto copiado", Toast.LENGTH_SHORT).show();
        }
    }
}
