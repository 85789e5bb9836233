/*
 * Runs the main chat screen: a ViewPager of conversation windows built from the shared Chatsi
 * state, a user-list drawer, a navigation footer, and a set of modal dialogs, all talking to
 * ChatsiService through the ChatBinder received in onServiceConnected. Typed input goes through
 * sendMessage, which either echoes a local ChatMessage and sends it over the IRC connection or
 * runs a slash command. Events come back through handleEvent (bundles from BundleReceiver) and the
 * ChatUiListener callbacks, which open, close, clear and flush windows. The window list lives both
 * in chatsi and in the pager adapter, so every add or remove touches both and then calls
 * updateBadge. Nearly every dialog method first calls dismissDialogs, so only one tracked dialog
 * is visible at a time.
 */
package chat.colombia.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.adapters.BlockListAdapter;
import chat.colombia.adapters.ChannelListAdapter;
import chat.colombia.adapters.ChatPagerAdapter;
import chat.colombia.adapters.EmoticonAdapter;
import chat.colombia.adapters.MenuAdapter;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.adapters.PendingRemovalAdapter;
import chat.colombia.adapters.TabAdapter;
import chat.colombia.adapters.UserListAdapter;
import chat.colombia.adapters.UserListAdapter2;
import chat.colombia.adapters.UserMenuAdapter;
import chat.colombia.core.BundleReceiver;
import chat.colombia.core.ChatBinder;
import chat.colombia.core.ChatBundleListener;
import chat.colombia.core.ChatEventListener;
import chat.colombia.core.ChatEventReceiver;
import chat.colombia.core.ChatUiListener;
import chat.colombia.core.ChatsiService;
import chat.colombia.message.ChatIntents;
import chat.colombia.message.ChatItem;
import chat.colombia.message.ChatMessage;
import chat.colombia.message.MessageQueue;
import chat.colombia.message.UserMenuItem;
import chat.colombia.message.UserProfile;
import chat.colombia.message.ValuePair;
import chat.colombia.net.ChatActions;
import chat.colombia.net.HttpGetter;
import chat.colombia.prefs.AlertStorage;
import chat.colombia.prefs.AppSettings;
import chat.colombia.prefs.FavoriteStore;
import chat.colombia.prefs.IgnoreStore;
import chat.colombia.ui.BlockListController;
import chat.colombia.ui.BlurTransform;
import chat.colombia.ui.ChatNotice;
import chat.colombia.ui.CircleTransform;
import chat.colombia.ui.EmoticonSource;
import chat.colombia.ui.FavoritesController;
import chat.colombia.ui.WindowListController;
import chat.colombia.views.ChatsiDrawerLayout;
import chat.colombia.views.FooterNavigationView;
import chat.colombia.views.ObservableScrollView;
import chat.colombia.views.ScrollViewListener;
import chat.colombia.views.WelcomeTour;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection to receive the service binder, and the three listener interfaces so
 * the adapters and broadcast receivers created here can call back into this activity.
 */
public class ChatActivity extends AppCompatActivity implements ServiceConnection,
        ChatUiListener, ChatEventListener, ChatBundleListener {
    /**
     * Static, so anonymous listeners and other classes can reach it without an activity reference;
     * onCreate replaces this initial instance with Chatsi.getInstance(), and all later reads see
     * that shared singleton.
     */
    public static Chatsi chatsi = new Chatsi();

    private Toolbar toolbar;
    /**
     * Stays null until onServiceConnected runs, which happens after onCreate returns. It is set
     * back to null only in onServiceDisconnected while disconnecting is true. reconnect, onPause
     * and reconnectWithDelay check it for null; most other service calls dereference it directly.
     */
    private ChatBinder serviceBinder;
    /**
     * Registered in onCreate for three conversation actions and unregistered in onDestroy; the
     * register and unregister calls must stay paired, or the receiver leaks or unregisterReceiver
     * throws.
     */
    private ChatEventReceiver messageReceiver;
    private BundleReceiver bundleReceiver;
    private AppSettings settings;
    /**
     * Holds two drawers: the START side carries the footer navigation, and the END side carries
     * the user list that showUserList fills.
     */
    private ChatsiDrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private FooterNavigationView footerView;
    private TextView nickText;
    private ImageView profilePhoto;
    private ImageView profileBackground;
    private TextView badgeText;
    private TextView alertsText;
    private RelativeLayout badgeContent;
    private EditText inputText;
    private Button searchButton;
    private Button sendButton;
    private Button emoticonButton;
    private TextView userListTitle;
    private Button favoritesButton;
    private SearchView userSearch;
    /**
     * Rebuilt each time the user list is shown or the favourites button toggles the view. The
     * search listener reads this field when the query changes, so it always filters whichever
     * adapter is installed at that moment.
     */
    private UserListAdapter2 userAdapter;
    private RecyclerView userList;
    private ViewPager viewPager;
    private ChatPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private RelativeLayout backgroundLayout;

    //  Footer controls
    private SwitchCompat queryToggle;
    /**
     * The footer switches and the font bar are bound to settings in setupFooter and re-synced in
     * onActivityResult after the settings screen returns.
     */
    private SwitchCompat notificationToggle;
    private SeekBar fontSizeBar;
    private TextView fontSizeText;

    /**
     * Decides what onServiceDisconnected does: true drops the binder, false reconnects. Only
     * disconnectSession and restartSession set it, and nothing in this class sets it back to
     * false.
     */
    private boolean disconnecting = false;
    /**
     * Set only by the password checkbox in the nick dialog. Because it is a field, it keeps its
     * last value when showNickDialog builds a fresh dialog.
     */
    private boolean usePassword;

    /**
     * Each dialog is kept in its own field so its button handlers can dismiss it by name and so
     * dismissDialogs can close whatever is open before another dialog appears.
     */
    private AlertDialog kickDialog;
    private AlertDialog infoDialog;
    private AlertDialog banDialog;
    private AlertDialog profileDialog;
    private AlertDialog disconnectDialog;
    private AlertDialog nickServDialog;
    private AlertDialog nickDialog;
    private AlertDialog channelListDialog;
    private AlertDialog searchDialog;
    private AlertDialog disconnectedDialog;
    private AlertDialog commandDialog;
    private AlertDialog reconnectDialog;
    private AlertDialog statusMenuDialog;
    private AlertDialog queryMenuDialog;
    private AlertDialog channelMenuDialog;
    private AlertDialog tabsDialog;
    private AlertDialog adDialog;
    private AlertDialog emoticonDialog;
    private AlertDialog blockDialog;
    private AlertDialog userMenuDialog;
    private AlertDialog favoritesDialog;
    private AlertDialog loadingDialog;
    private AlertDialog alertDialog;
    private AlertDialog baseDialog;

    /**
     * Holds the most recent profile fetch; dismissDialogs cancels it, and fetchProfile replaces
     * it.
     */
    private ProfileFetchTask profileTask;
    private UserListAdapter searchAdapter;

    /**
     * True while the END drawer lists every user in the channel, false while it lists only
     * favourites. showUserList resets it to true, and the favourites button flips it.
     */
    private boolean allUsersShown = false;

    OnClickListener searchClickListener = new OnClickListener() {
        @SuppressLint("RestrictedApi")
        public void onClick(View view) {
            // Autocomplete needs at least one non-blank character; otherwise only a warning notice
            // is shown and the input is left untouched.
            if (!inputText.getText().toString().trim().equals("")) {
                autocompleteNick();
            } else {
                new ChatNotice(ChatActivity.this, "Para autocompletar un nick debes escribir la/s letra/s inicial/es.",
                        R.drawable.a_warning).show();
            }
        }
    };

    OnClickListener sendClickListener = new OnClickListener() {
        public void onClick(View v) {
            sendMessage(inputText.getText().toString());
        }
    };

    OnClickListener emoticonClickListener = new OnClickListener() {
        public void onClick(View v) {
            showEmoticons();
        }

    };

    OnClickListener badgeClickListener = new OnClickListener() {
        public void onClick(View v) {
            showTabsDialog();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        // Runs after each page change. It moves the "current" mark from the previously recorded
        // window to the selected one and acknowledges any pending mentions on the selected window.
        @Override
        public void onPageSelected(int position) {
            // Reads the current item from the pager instead of using the position argument, then
            // resolves it to a queue through the adapter.
            int currentItem = viewPager.getCurrentItem();
            ChatPagerAdapter adapter = (ChatPagerAdapter) viewPager.getAdapter();

            if (adapter != null) {
                MessageQueue selected = adapter.getQueue(currentItem);
                // The previous window is looked up by the name still stored in chatsi. This must
                // happen before setCurrentItem at the end overwrites that name.
                MessageQueue previous = chatsi.getWindow(chatsi.getCurrentWindow());

                if (previous != null) {
                    previous.setState(1);
                }

                // The service is started with the acknowledge action only when the window has a
                // positive counter, so plain swipes between read windows send nothing.
                if (selected.getCounter() > 0) {
                    // Tell the service the mentions of this window were read
                    Intent intent = new Intent(ChatActivity.this, ChatsiService.class);
                    intent.setAction("chat.colombia.service.ack_new_mentions");
                    intent.putExtra("chat.colombia.service.ack_convtitle", selected.getName());
                    startService(intent);
                }

                // Gives the selected window state 2. onResume later treats a window in state 2
                // with a positive counter as read and acknowledges it.
                selected.setState(2);
                chatsi.setCurrentWindow(selected.getName());
            }
        }
    };

    private final View.OnKeyListener inputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN is handled, so each key press acts once; without this check the
            // matching ACTION_UP would send the message a second time.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            // Returning true consumes Enter, so the EditText never inserts a line break; the
            // message goes through sendMessage instead.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                sendMessage(inputText.getText().toString());
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                showUsers();
                return true;
            }

            return false;
        }
    };

    /**
     * Shows a progress dialog that cannot be cancelled. It stays up until handleEvent receives
     * chat_channel_list and calls dismissDialogs, or until showChannelList hits an exception.
     */
    @SuppressLint("SetTextI18n")
    private void showRoomLoading() {
        dismissDialogs();
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);

        TextView messageText = (TextView) layout.findViewById(R.id.message);
        messageText.setText("Cargando listado de salas...");

        loadingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(layout).create();
        loadingDialog.show();
    }

    /**
     * Request codes 1 (settings) and 2 (account) match the branches in onActivityResult. Every
     * branch ends by returning true, so the tapped item is always reported as handled.
     */
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.nav_social: {
                    startActivity(new Intent(ChatActivity.this, SocialActivity.class));
                    return true;
                }
                case R.id.nav_account: {
                    startActivityForResult(new Intent(ChatActivity.this, CuentaActivity.class), 2);
                    break;
                }
                case R.id.nav_settings: {
                    startActivityForResult(new Intent(ChatActivity.this, SettingsActivity.class), 1);
                    break;
                }
                case R.id.nav_channellist: {
                    showChannelList();
                    break;
                }
                case R.id.nav_changenick: {
                    showNickDialog();
                    break;
                }
                case R.id.nav_disconnect: {
                    confirmDisconnect();
                    break;
                }
                case R.id.nav_reconnect: {
                    reconnectWithDelay();
                    break;
                }
                case R.id.nav_favorites: {
                    showFavorites();
                    break;
                }
                case R.id.nav_blocks: {
                    showBlockList();
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Shows the bundled default photo, cropped to a circle, in the header. Both Picasso memory and
     * network caches are bypassed.
     */
    private void loadProfilePhoto() {
        Picasso.with(ChatActivity.this)
                .load(R.drawable.photo_default)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .transform(new CircleTransform())
                .into(profilePhoto);
    }

    /**
     * When settings report the first chat, shows the welcome tour and then writes false through
     * AlertStorage under the key_first_chat key.
     */
    private void showFirstChatHint() {
        if(settings.isFirstChat()) {
            WelcomeTour welcome = new WelcomeTour(this);
            welcome.show();
            AlertStorage alerts = new AlertStorage();
            alerts.put(this, getString(R.string.key_first_chat), false);
        }
    }

    /**
     * Both branches end in state 1 followed by connect(). From state 0 it also marks the
     * connection as wanted; from any other state, say 3, it forces 0 first and then 1. Nothing
     * happens without a bound service.
     */
    private void reconnect() {
        if (serviceBinder != null) {
            if (chatsi.getConnectionState() == 0) {
                chatsi.setConnectionWanted(true);
            } else {
                chatsi.setConnectionState(0);
            }

            chatsi.setConnectionState(1);
            serviceBinder.connect();
        }
    }

    /**
     * Keeps elements of a whose text equals an element of b, ignoring case, in the order of a. It
     * adds one copy per match, so a = [Ana] and b = [ana, ANA] gives [Ana, Ana]. Cost is the
     * product of the two sizes.
     */
    public static ArrayList<String> intersectIgnoreCase(ArrayList<String> a, ArrayList<String> b) {
        ArrayList<String> list = new ArrayList<String>();

        for (String element : a) {
            for (String element2 : b) {
                if (element.equalsIgnoreCase(element2)) {
                    list.add(element);
                }
            }
        }

        return list;
    }

    // Shows an ad, then opens the query (1) or the profile (2) of the nick
    @SuppressLint("SetTextI18n")
    private void showAdAndOpen(final int action, final String nick) {
        // Shows the progress notice first, then does the real work on a delayed callback, so the
        // dialog stays visible for the whole delay.
        dismissDialogs();
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);

        TextView messageText = (TextView) layout.findViewById(R.id.message);
        messageText.setText("Se mostrará un anuncio...");

        adDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false)
                .setView(layout).create();
        adDialog.show();

        // The Handler is created on the main thread, so after 3500 ms the runnable already runs
        // there, and runOnUiThread executes its body at once. Order inside: hide the ad, close the
        // notice, call disconnect on the connection, re-register this activity as its listener,
        // then open the query or fetch the profile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        serviceBinder.getConnection().hideAd();

                        if (adDialog != null && adDialog.isShowing()) {
                            adDialog.dismiss();
                        }

                        serviceBinder.getConnection().disconnect();
                        serviceBinder.getConnection().setListener(ChatActivity.this);

                        if (action == 1) {
                            try {
                                // Pauses the main thread for half a second before opening the
                                // query. The nick is trimmed and lowercased so it matches the
                                // lowercase window titles openQuery creates.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            openQuery(nick.trim().toLowerCase());
                        }

                        if (action == 2)
                            fetchProfile(nick.trim().toLowerCase());
                    }
                });
            }
        }, 3500);
    }

    /**
     * Fills and toggles the END drawer with the users of one channel. The title shows the channel
     * name without its first character; for example "#amigos" with 12 users reads "AMIGOS (12
     * online)".
     */
    private void showUserList(String channel, String[] users) {

        // Clears any leftover search text first. This fires the old query listener with an empty
        // string, so the previous adapter is unfiltered before it is replaced.
        if (!userSearch.getQuery().toString().isEmpty()) {
            userSearch.setQuery("", false);
            userSearch.clearFocus();
        }

        allUsersShown = true;

        // Sorts the array passed in, in place and ignoring case; the caller's array from getUsers
        // is reordered too.
        Arrays.sort(users, String.CASE_INSENSITIVE_ORDER);
        final ArrayList<String> list = new ArrayList<>(Arrays.asList(users));

        final ArrayList<String> favorites = new FavoriteStore().loadFavorites(this);
        final ArrayList<String> matches = new ArrayList<>();

        // Collects channel users that appear in the favourites list, ignoring case. A favourite
        // stored twice in different case yields the user twice.
        for (String item : list) {
            for (String favorite : favorites) {
                if (favorite.equalsIgnoreCase(item))
                    matches.add(item);
            }
        }

        // Intersecting the full list with the matches keeps the channel's own spelling of each
        // nick. With list [ana, Bob] and favourites [ANA], matches and common are both [ana].
        final ArrayList<String> common = intersectIgnoreCase(list, matches);
        Collections.sort(common, String.CASE_INSENSITIVE_ORDER);

        userAdapter = new UserListAdapter2(this, list, userList);

        // onQueryTextChange reads the userAdapter field each time, so after the favourites button
        // swaps adapters the filter applies to the new one.
        userSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                userAdapter.getFilter().filter(newText);
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        userList.setLayoutManager(layoutManager);
        userList.setVerticalScrollBarEnabled(true);
        userList.setAdapter(userAdapter);
        userList.setHasFixedSize(true);

        // The channel name is HTML-encoded before it is wrapped in bold tags, so markup characters
        // in a name show as text.
        userListTitle.setText(toHtml("<b>" + TextUtils.htmlEncode(channel.toUpperCase().substring(1)) + "</b> (" + users.length + " online)"));
        favoritesButton.setText("Favoritos (" + matches.size() + ")");

        // Each tap rebuilds the adapter from one of two lists captured when the drawer was filled.
        // The counts shown come from the same snapshot, so they do not change until showUserList
        // runs again.
        favoritesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!userSearch.getQuery().toString().isEmpty()) {
                    userSearch.setQuery("", false);
                    userSearch.clearFocus();
                }

                if (allUsersShown) {
                    userAdapter = null;
                    userAdapter = new UserListAdapter2(ChatActivity.this, common, userList);
                    userList.setAdapter(userAdapter);

                    favoritesButton.setText("Todos (" + users.length + ")");
                    userListTitle.setText(toHtml("<b>" + TextUtils.htmlEncode(channel.toUpperCase().substring(1)) + "</b> (" + matches.size() + " favoritos)"));

                    allUsersShown = false;
                } else {
                    userAdapter = null;
                    userAdapter = new UserListAdapter2(ChatActivity.this, list, userList);
                    userList.setAdapter(userAdapter);

                    favoritesButton.setText("Favoritos (" + matches.size() + ")");
                    userListTitle.setText(toHtml("<b>" + TextUtils.htmlEncode(channel.toUpperCase().substring(1)) + "</b> (" + users.length + " online)"));

                    allUsersShown = true;
                }
            }
        });

        // The button is hidden when no favourite is online, which leaves the full list as the only
        // view.
        if (matches.isEmpty()) {
            favoritesButton.setVisibility(View.GONE);
        } else {
            favoritesButton.setVisibility(View.VISIBLE);
        }

        // Acts as a toggle: calling it while the user drawer is open closes the drawer instead of
        // refreshing it in place.
        if (!drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.openDrawer(Gravity.END);
        } else {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Validates in this order: a current window exists, text is not empty, length is at most 200,
     * the digit limit in channels, then the connection. Only after all checks does it route plain
     * text or a slash command.
     */
    private void sendMessage(String text) {
        MessageQueue window = pagerAdapter.getQueue(viewPager.getCurrentItem());

        if (window == null)
            return;
        if (text.equals(""))
            return;
        if (text.isEmpty())
            return;

        // A 201-character message is rejected, and the notice includes the count, 201. Nothing is
        // sent and the input is kept.
        if (text.length() > 200) {
            new ChatNotice(this, "Tu mensaje es demasiado largo, no puedes enviar más de 200 caracteres. Total:" + text.length(),
                    R.drawable.a_warning).show();
            return;
        }

        // Only in type 1 windows (those getUsers and partChannel act on), digits are counted after
        // stripping everything else. For example, "call 555 123 4567" keeps "5551234567", which is
        // 10 digits, so it is rejected.
        if (window.getType() == 1 && (text.replaceAll("\\D", "").length() > 8)) {
            new ChatNotice(this, "No puedes enviar más de 8 números por mensaje.", R.drawable.a_warning).show();
            return;
        }

        // While disconnected, a red warning is appended to the current chatsi window and flushed
        // to its page. Plain text stops here, but slash commands continue, so /clear and /nick
        // still run locally.
        if (!chatsi.isConnected()) {
            ChatMessage m = new ChatMessage(getString(R.string.send_error_disconnected));
            m.setTextColor(0xFFCC0000);
            m.setIconRes(R.drawable.a_warning);
            chatsi.getWindow(chatsi.getCurrentWindow()).addMessage(m);
            flushPending(chatsi.getCurrentWindow());
            if (!text.trim().startsWith("/"))
                return;
        }

        // Plain text goes to non-status windows with a local echo under the user's nick added
        // before the send. In type 3 windows it only produces the send_error_server warning.
        if (!text.trim().startsWith("/")) {
            if (window.getType() != 3) {
                String nick = serviceBinder.getConnection().getIrc().getNick();
                window.addMessage(new ChatMessage(text, nick));
                serviceBinder.getConnection().getIrc().sendMessage(window.getName(), text);
            } else {
                ChatMessage m = new ChatMessage(getString(R.string.send_error_server));
                m.setTextColor(0xFFBE9B01);
                m.setIconRes(R.drawable.a_warning);
                window.addMessage(m);
            }

            // Flushing moves the echo or warning from the window's pending queue into the visible
            // message adapter.
            flushPending(window.getName());
        } else {
            // Commands are matched by prefix on the trimmed, lowercased text, first match wins.
            // That makes the order meaningful: "/q" and "/j" share branches with "/query" and
            // "/join", and anything starting with "/l" reaches the list branch unless an earlier
            // test caught it.
            if (text.trim().toLowerCase().startsWith("/clear")) {
                clearConversation(window.getName());
            } else if (text.trim().toLowerCase().startsWith("/me")) {
                String target = pagerAdapter.getQueue(viewPager.getCurrentItem()).getName();
                // Cuts three characters from the untrimmed text, so "/me waves" gives " waves"
                // with its leading space. The same string is sent as the action and used in the
                // local echo.
                String action = text.substring(3);
                serviceBinder.getConnection().getIrc().sendAction(target, action);

                String nick = serviceBinder.getConnection().getIrc().getNick();
                ChatMessage m = new ChatMessage(nick + " " + action);
                m.setIconRes(R.drawable.a_info);
                m.setTextColor(0xFF9C27B0);
                chatsi.getWindow(window.getName()).addMessage(m);

                // Instead of calling flushPending, /me and /notice broadcast conversation.message
                // for the window through the connection, the same way incoming messages are
                // announced.
                Intent intent = ChatIntents.create("chat.colombia.conversation.message", window.getName());
                serviceBinder.getConnection().sendBroadcast(intent);
            } else if (text.trim().toLowerCase().startsWith("/nick")) {
                showNickDialog();
            } else if (text.trim().toLowerCase().startsWith("/enable")) {
                chatsi.setNickServShown(true);
                new ChatNotice(this, "NickServ Activado!", R.drawable.a_warning).show();
            } else if (text.trim().toLowerCase().startsWith("/notice") && text.trim().split(" ").length > 1) {
                String target = text.trim().substring(1).split(" ")[1];
                String rawMessage = text.substring(target.length() + 8, text.length()).trim();
                serviceBinder.getConnection().getIrc().sendNotice(target, rawMessage);

                ChatMessage m = new ChatMessage(target + " - " + rawMessage);
                m.setIconRes(R.drawable.a_ok);
                m.setTextColor(0xFF9C27B0);
                chatsi.getWindow(window.getName()).addMessage(m);

                Intent intent = ChatIntents.create("chat.colombia.conversation.message", window.getName());
                serviceBinder.getConnection().sendBroadcast(intent);
            } else if ((text.trim().toLowerCase().startsWith("/query") || text.trim().toLowerCase().startsWith("/q"))
                    && text.trim().split(" ").length > 1) {
                // "/q bob" drops the slash and takes the second token, "bob"; openQuery lowercases
                // it for the window title.
                String nick = text.trim().substring(1).split(" ")[1];
                openQuery(nick);
            } else if ((text.trim().toLowerCase().startsWith("/join") || text.trim().toLowerCase().startsWith("/j"))
                    && text.trim().split(" ").length > 1) {
                String chan = text.trim().substring(1).split(" ")[1];
                joinChannel(chan);
            } else if (text.trim().toLowerCase().startsWith("/list") || text.trim().toLowerCase().startsWith("/l")) {
                showChannelList();
            } else if (text.trim().startsWith("/")) {
                // Any other slash text opens the raw command dialog instead of being sent.
                showCommandDialog();
            } else {
                serviceBinder.getConnection().getIrc().sendCommand(text);
            }
        }

        // Clears the box after every path that reaches the end, including validation-free
        // commands. TextKeyListener.clear also resets pending shift and alt meta state on the
        // text.
        inputText.setText("");
        TextKeyListener.clear(inputText.getText());
    }

    private void insertNick(String nick) {
        int startSelection = inputText.getSelectionStart();
        int endSelection = inputText.getSelectionEnd();

        String cleanNick = stripPrefix(nick);

        // If at the start of the line,
        // add a colon to the nick
        if (startSelection == 0) {
            cleanNick += ":";
        }

        // Replace the selected text
        cleanNick += " ";
        // Replaces whatever range is selected. autocompleteNick selects the partial word first, so
        // the typed fragment is overwritten rather than kept.
        inputText.getText().replace(startSelection, endSelection, cleanNick, 0, cleanNick.length());

        // Correctly position the selection marker
        // w/r/t where we inserted the new text
        inputText.setSelection(startSelection + cleanNick.length());
        // Clears composing spans left by the keyboard so the inserted nick is not treated as
        // unfinished IME input.
        inputText.clearComposingText();

        inputText.requestFocus();
    }

    /**
     * Opens a menu for a tapped nick. In channels it counts users whose prefix-stripped nick
     * equals the given one, ignoring case: exactly one match opens the user menu, zero shows "not
     * connected", and two or more do nothing.
     */
    private void selectNick(String nick) {
        if (nick == null)
            return;
        if (nick.isEmpty())
            return;

        final MessageQueue currentWindow = pagerAdapter.getQueue(viewPager.getCurrentItem());

        // A null user array, for example when the connection has no names for the channel, ends
        // the method with no feedback.
        if (currentWindow.getType() == 1) {
            String[] users = serviceBinder.getConnection().getIrc().getUsers(currentWindow.getName());

            if (users != null) {
                List<Integer> matches = new ArrayList<>();

                for (int i = 0; i < users.length; i++) {
                    if (stripPrefix(users[i]).toLowerCase().equals(nick.toLowerCase())) {
                        matches.add(i);
                    }
                }

                if (matches.size() == 1) {
                        showUserMenu(nick);
                }

                if (matches.size() == 0) {
                    new ChatNotice(this, getResources().getString(R.string.user_not_connected), R.drawable.a_warning).show();
                }
            }
        } else if (currentWindow.getType()==2) {
            // In type 2 windows the nick is not checked; the query menu for the current window
            // opens instead.
            runOnUiThread(new Runnable() {
                public void run() {
                    showQueryMenu();
                }
            });
        }
    }

    /**
     * Normalises the leading "#", so "amigos" and "#amigos" both join "#amigos".
     */
    private void joinChannel(String channel) {
        String channelName = channel;

        if (channelName.startsWith("#"))
            channelName = channelName.substring(1);

        try {
            serviceBinder.getConnection().getIrc().joinChannel("#" + channelName);
            // Waits half a second on the calling thread after the join request before saving the
            // channel and selecting a page.
            Thread.sleep(500);

            // Only names longer than two characters, without the "#", are stored through
            // ChatActions.addChannel and followed by a names refresh; shorter names are joined but
            // not stored.
            if (channelName.length()>2) {
                new ChatActions(this, this).addChannel(channelName);
                refreshNames();
            }

            // Passes the queue count, one past the last index. ViewPager clamps it to the last
            // page that exists at this moment. Any exception, for example when no binder exists,
            // is printed and swallowed.
            viewPager.setCurrentItem(pagerAdapter.getQueueCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String stripPrefix(String nick) {
        if (nick.startsWith("@") || nick.startsWith("+") ||  nick.startsWith("&") || nick.startsWith("~") || nick.startsWith("%")) {
            return nick.substring(1);
        }

        // Nothing to do
        return nick;
    }

    /**
     * On N and newer it uses the mode-taking overload with legacy mode; older releases only have
     * the deprecated single-argument form.
     */
    @SuppressWarnings("deprecation")
    private static Spanned toHtml(String html) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Completes the word under the cursor against users of the current channel. One match is
     * inserted directly, several open a chooser dialog, and none show a notice. Outside type 1
     * windows users stays null and nothing happens.
     */
    private void autocompleteNick() {
        String text = inputText.getText().toString();

        if (text.length() <= 0)
            return;

        String[] textWords = text.split("[\\s,.-]+");
        if (textWords.length <= 0)
            return;

        String wordToSelect = textWords[textWords.length - 1];

        textWords[textWords.length - 1] = null;

        // The selection can be backwards after a drag, so min and max give a well-ordered range
        // before it is used as substring bounds.
        int startSelection = inputText.getSelectionStart();
        int endSelection = inputText.getSelectionEnd();
        boolean selection = startSelection != endSelection;

        int selectionStart = Math.min(startSelection, endSelection);
        int selectionEnd = Math.max(startSelection, endSelection);

        // With no selection, the word boundaries come from spaces around the cursor. For "hola an"
        // with the cursor at 7, the scan stops on the space at 4 and steps to 5, no later space
        // exists, so the end is 7 and the word is "an".
        if (!selection) {
            // If no text is selected, then find the nearest previous
            // space or non-word boundary and the nearest next space
            // or non-word boundary, then use this as selection position
            while (selectionStart-- > 0) {
                if (text.charAt(selectionStart) == ' ')
                    break;
            }
            // When the scan runs off the start, the post-decrement leaves -1, so it is clamped to
            // 0 before charAt is called.
            if (selectionStart < 0) {
                selectionStart = 0;
            }
            // Skips the space the scan stopped on. With the cursor right after a trailing space,
            // start and end become equal, the word is empty, and every user matches.
            if (text.charAt(selectionStart) == ' ') {
                selectionStart++;
            }

            selectionEnd = text.indexOf(' ', selectionStart);
            if (selectionEnd == -1) {
                selectionEnd = text.length();
            }
        }

        // The word actually used always comes from the computed selection range.
        wordToSelect = text.substring(selectionStart, selectionEnd);

        String[] users = null;
        final MessageQueue window = pagerAdapter.getQueue(viewPager.getCurrentItem());

        if (window.getType() == 1) {
            users = serviceBinder.getConnection().getIrc().getUsers(window.getName());
        }

        if (users != null) {
            // Find all potential tab-completes
            List<Integer> matches = new ArrayList<Integer>();
            // Matching is a case-insensitive prefix test on the prefix-stripped nick, while the
            // stored entries keep their prefixes for display.
            for (int i = 0; i < users.length; i++) {
                if (stripPrefix(users[i]).toLowerCase()
                        .startsWith(wordToSelect.toLowerCase())) {
                    matches.add(i);
                }
            }

            // The word range is selected before inserting so that insertNick replaces the fragment
            // instead of appending after it.
            if (matches.size() == 1) {
                // Select the word so that insertNick can correctly track
                // the currently selected nick and correctly position the
                // text selected marker for where to insert the next nick
                inputText.setSelection(selectionStart, selectionEnd);
                insertNick(users[matches.get(0)]);
            } else if (matches.size() > 0) {
                // Prepare the tab complete names
                String[] matchingNames = new String[matches.size()];
                // Copies the matching nicks, prefixes included, in user-list order;
                // showSearchResults sorts them.
                int j = 0;
                for (int i : matches) {
                    matchingNames[j++] = users[i];
                }

                // Select the word so that it will be replaced
                // once the user selects which nick to insert
                inputText.setSelection(selectionStart, selectionEnd);
                // The selection stays set while the dialog is open, so choosing a name later
                // replaces the same fragment.
                showSearchResults(matchingNames);
            } else {
                // No match in the channel shows an info notice and leaves the input unchanged.
                new ChatNotice(this, "No hay coincidencias en esta sala.", R.drawable.a_info).show();
            }
        }
    }

    /**
     * Lets the user type a raw IRC line. The send button rewrites it lightly and hands it to
     * sendRaw; cancel just closes the dialog.
     */
    private void showCommandDialog() {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_command, null);
        final EditText commandText = (EditText) layout.findViewById(R.id.comando);

        commandDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_command_title))
                .setView(layout).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.send),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String readyCommand = commandText.getText().toString();

                                // A leading "/msg" becomes "PRIVMSG" followed by the rest, so
                                // "/msg bob hi" turns into a PRIVMSG line for bob.
                                while (readyCommand.toLowerCase().startsWith("/msg")) {
                                    readyCommand = readyCommand.substring(4);
                                    readyCommand = "PRIVMSG " + readyCommand;
                                }

                                // Removes every leading slash, so "/join #x" is sent as "join #x".
                                while (readyCommand.startsWith("/")) {
                                    readyCommand = readyCommand.substring(1);
                                }

                                // Handles a bare "msg" prefix, including one left after stripping
                                // slashes, the same way as "/msg".
                                while (readyCommand.toLowerCase().startsWith("msg")) {
                                    readyCommand = readyCommand.substring(3);
                                    readyCommand = "PRIVMSG " + readyCommand;
                                }

                                serviceBinder.getConnection().getIrc().sendRaw(readyCommand);
                                commandDialog.dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                commandDialog.cancel();
                            }
                        }).create();
        commandDialog.show();
    }

    /**
     * The list arrives asynchronously: handleEvent gets chat_channel_list, closes this loading
     * dialog and builds the channel dialog. If the call throws, for example with no binder, the
     * loading dialog is closed right away.
     */
    private void showChannelList() {
        showRoomLoading();

        try {
            // Waits half a second on the main thread after showing the loading dialog before the
            // list request is sent.
            Thread.sleep(500);
            serviceBinder.getConnection().getIrc().listChannels();
        } catch (Exception e) {
            dismissDialogs();
        }
    }

    /**
     * Returns null until the service has connected.
     */
    @Override
    public ChatBinder getService() {
        return serviceBinder;
    }

    /**
     * Closes the window list dialog first, then jumps to the page without a scroll animation.
     */
    @Override
    public void selectPage(int page) {
        if (tabsDialog != null && tabsDialog.isShowing()) {
            tabsDialog.dismiss();
        }

        viewPager.setCurrentItem(page, false);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void handleEvent(Bundle b) {
        // Each key is tested on its own, so one bundle can trigger several actions. A later dialog
        // closes an earlier one through dismissDialogs, and a null bundle is ignored.
        if (b != null) {

            if (b.containsKey("chat_select_nick")) {
                selectNick(b.getString("chat_select_nick"));
            }

            if (b.containsKey("chat_glined")) {
                showDisconnected(b.getString("chat_gline_reason"));
            }

            if (b.containsKey("chat_kick")) {
                showKickDialog(b.getString("chat_kick_chan"), b.getString("chat_kick_reason"));
            }

            if (b.containsKey("chat_ban")) {
                showBanned(b.getString("chat_ban_chan"));
            }

            if (b.containsKey("chat_snack")) {
                String mje = b.getString("chat_snack_mje");
                new ChatNotice(this, mje, R.drawable.a_ok).show();
            }

            if (b.containsKey("chat_login")) {
                String mje = b.getString("chat_login_mje");
                new ChatNotice(this, mje, R.drawable.a_info).show();
            }

            if (b.containsKey("chat_nickserv")) {
                showNickServ(b.getString("chat_nickserv_mje"));
            }

            if (b.containsKey("chat_changenick")) {
                String mje = b.getString("chat_changenick_mje");
                new ChatNotice(this, "Tu nick ha sido cambiado a: " + mje, R.drawable.a_ok).show();
                nickText.setText(mje);
            }

            if (b.containsKey("chat_alert")) {
                String mje = b.getString("chat_alert_mje");
                showAlert(mje);
            }

            // Closes the room-list loading dialog started by showChannelList before showing the
            // received list.
            if (b.containsKey("chat_channel_list")) {
                dismissDialogs();
                ArrayList<ChatItem> chatlist = b
                        .getParcelableArrayList("chat_channel_item");
                showChannelDialog(chatlist);
            }

            if (b.containsKey("chat_query")) {
                String mje = b.getString("chat_query_mje");
                new ChatNotice(this, mje, R.drawable.a_info).show();
            }

            if (b.containsKey("chat_url")) {
                String mje = b.getString("chat_url");

                if (mje != null) {
                    new ChatActions(this, this).openLink(mje.trim(), "");
                }
            }

            // Appends the topic to the named window and flushes it. The window must already exist
            // in chatsi, because getWindow's result is used without a check.
            if (b.containsKey("chat_topic")) {
                String mje = b.getString("chat_topic_mje");
                String target = b.getString("chat_topic_chan");

                ChatMessage message = new ChatMessage(mje);
                chatsi.getWindow(target).addMessage(message);
                flushPending(target);
            }

            if (b.containsKey("chat_list_clear")) {
                clearConversation(b.getString("chat_list_clear"));
            }

            // Closes the window only when chatsi knows it, using the window's own stored name, and
            // moves to the previous page.
            if (b.containsKey("chat_list_close")) {
                String channel = b.getString("chat_list_close");

                if (chatsi.getWindow(channel) != null) {
                    closeConversation(chatsi.getWindow(channel).getName(), true);
                }
            }

            if (b.containsKey("chat_list_block")) {
                String nick = b.getString("chat_list_block");
                new ChatActions(this, this).blockUser(nick);
            }

            if (b.containsKey("chat_list_profile")) {
                fetchProfile(b.getString("chat_list_profile"));
            }

            // Mirrors openQuery for incoming private messages: the window is created, registered
            // in chatsi and the pager, and announced with conversation.new only when absent. The
            // message is then queued and conversation.message is broadcast so listeners can show
            // it.
            if (b.containsKey("chat_newquery")) {
                String title = b.getString("chat_newquery");
                ChatMessage message = (ChatMessage) b.getSerializable("chat_newquery_mje");

                MessageQueue window = chatsi.getWindow(title);

                if (window == null) {
                    window = new MessageQueue.UserQueue(title);
                    chatsi.addWindow(window);
                    pagerAdapter.add(window);

                    Intent intent = ChatIntents.create("chat.colombia.conversation.new", title);
                    serviceBinder.getConnection().sendBroadcast(intent);
                }

                window.addMessage(message);

                Intent intent = ChatIntents.create("chat.colombia.conversation.message", title);
                serviceBinder.getConnection().sendBroadcast(intent);
            }

            // Shows the mention count in the alerts badge and hides the badge when the count is 0.
            if (b.containsKey("chat_mentions")) {
                int mentions = b.getInt("chat_mentions");
                alertsText.setText(mentions + "");
                alertsText.setVisibility(mentions > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Chooses the view by profile status: 1 opens the full profile, 6 and 4 explain missing
     * registration or profile, 2 and 5 share the deactivated text, 3 reports suspension, 0 a load
     * error. Other values show nothing.
     */
    public void showProfile(final UserProfile info) {
        dismissDialogs();
        int status = info.getNumber();

        if (status == 6) {
            showInfoDialog("Este usuario no está registrado.");
        } else if (status == 1) {
            // Errors while building the profile dialog, for example a null field returned by the
            // server, are caught and shown as a long toast instead of crashing.
            try {
                showProfileDialog(info);
            } catch (Exception e) {
                Toast.makeText(this,"ERROR: "+e+" , por favor, reporta este error!", Toast.LENGTH_LONG).show();
            }
        } else if (status == 2) {
            showInfoDialog("Este perfil fue desactivado por el usuario.");
        } else if (status == 3) {
            showInfoDialog("Este perfil ha sido SUSPENDIDO");
        } else if (status == 4) {
            showInfoDialog("Este usuario está registrado pero no tiene perfil.");
        } else if (status == 5) {
            showInfoDialog("Este perfil fue desactivado por el usuario.");
        } else if(status == 0) {
            showInfoDialog("Hubo un error al cargar el perfil.");
        }
    }

    @Override
    public void onNickSelected(String nick) {
        selectNick(nick);
    }

    /**
     * An empty title selects by position; otherwise the page is found by title. An unknown title
     * gives -1, which ViewPager clamps to the first page.
     */
    public void openConversation(String title, int position) {
        if (title.isEmpty()) {
            viewPager.setCurrentItem(position);
        } else {
            viewPager.setCurrentItem(pagerAdapter.indexOf(title));
        }

        // After 200 ms it selects the tab the TabLayout reports as current again, so the tab strip
        // follows the page change made just before.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());

                if (tab != null) {
                    tab.select();
                }
            }
        }, 200);
    }

    /**
     * doInBackground calls loadProfileData on a worker thread, and onPostExecute passes the result
     * to deliverProfile. A null result means the outcome was already shown or there is nothing to
     * show.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileFetchTask extends AsyncTask<String, Void, UserProfile> {
        /**
         * The nick is lowercased and URL-encoded as UTF-8 before the query is built. An encoding
         * failure returns null, so nothing is shown.
         */
        protected UserProfile loadProfileData(String... params) {
            String url;

            try {
                url = "http://www.profiles.example/mobile/perfil.php?nick="
                        + URLEncoder.encode(params[0].toLowerCase(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }

            // A null body from the fetch falls through to the final else and returns null
            // silently, with no message to the user.
            HttpGetter client = new HttpGetter();
            String result = client.fetch(url);

            final UserProfile info = new UserProfile();

            if (result != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(result);

                    int status = jsonRootObject.getInt("STATUS");
                    info.setNumber(status);

                    // Every status other than 1 is shown from here through runOnUiThread, and null
                    // is returned so onPostExecute does not show it a second time.
                    if (status != 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProfile(info);
                            }
                        });

                        return null;
                    }
                    // Each field is read with getString, so a response with status 1 that lacks
                    // any of them throws a JSONException and reaches the toast below.
                    String country = jsonRootObject.getString("PAIS");
                    String city = jsonRootObject.getString("CIUDAD");
                    String sex = jsonRootObject.getString("SEXO");
                    String age = jsonRootObject.getString("EDAD");
                    String photo = jsonRootObject.getString("FOTO");
                    String state = jsonRootObject.getString("ESTADO");
                    String phrase = jsonRootObject.getString("FRASE");
                    String emoticon = jsonRootObject.getString("EMOTICON");
                    String since = jsonRootObject.getString("ALTA");

                    // Stores the nick exactly as passed in, not lowercased; the dialog title
                    // uppercases it anyway.
                    info.setNick(params[0]);
                    info.setCountry(country);
                    info.setCity(city);
                    info.setGender(sex);
                    info.setAge(age);
                    info.setPic(photo);
                    info.setStatus(state);
                    info.setInfo(phrase);
                    info.setEmoticon(emoticon);
                    info.setSince(since);
                    return info;
                } catch (final JSONException e) {
                    // Parse errors are reported as a long toast with the exception message, and
                    // the task result is null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Error de Conexion: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * onPostExecute already runs on the main thread, so runOnUiThread executes this at once. A
         * null profile shows nothing.
         */
        protected void deliverProfile(final UserProfile info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        showProfile(info);
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected UserProfile doInBackground(String... params) {
            return loadProfileData(params);
        }

        /**
         * AsyncTask skips onPostExecute once cancel has been called, so a fetch cancelled by
         * dismissDialogs never reaches deliverProfile; the status-not-1 path above posts directly
         * and is not affected.
         */
        @Override
        protected void onPostExecute(UserProfile data) {
            deliverProfile(data);
        }
    }

    /**
     * Handles a kick: the channel is removed from the saved list, its window is closed without
     * changing page, and a dialog that cannot be cancelled names the channel.
     */
    public void showKickDialog(String channel_param, String reason) {
        new ChatActions(this, this).removeChannel(channel_param);

        dismissDialogs();
        closeConversation(channel_param, false);
        // Drops the first character and uppercases, so "#amigos" becomes "AMIGOS"; the parameter
        // must be at least one character long.
        final String channel = channel_param.substring(1).toUpperCase();

        kickDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_kick_title))
                .setMessage(
                        getResources().getString(R.string.dialog_kick_text) + " "
                                + channel + ": " + reason).setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        kickDialog.dismiss();
                    }
                }).create();
        kickDialog.show();
    }

    /**
     * Titles are trimmed and lowercased before lookup, so "#Amigos " finds "#amigos". Nothing
     * happens when the pager has no such page.
     */
    @Override
    public void closeConversation(String title_param, boolean select) {
        String title = title_param.toLowerCase().trim();
        int position = pagerAdapter.indexOf(title);
        MessageQueue window = pagerAdapter.getQueue(position);

        if (position != -1) {
            // Acknowledges the window's mentions with the service before removal, so its unread
            // count is not left behind for a window that no longer exists.
            Intent intent = new Intent(this, ChatsiService.class);
            intent.setAction("chat.colombia.service.ack_new_mentions");
            intent.putExtra("chat.colombia.service.ack_convtitle", title);
            startService(intent);

            // Only type 1 windows send a part to the server and are removed from the saved channel
            // list; queries close locally.
            if (window.getType() == 1) {
                serviceBinder.getConnection().getIrc().partChannel(title);
                new ChatActions(this, this).removeChannel(title);
            }

            // Type 3 windows are never removed, and the pager and chatsi are updated together so
            // their window lists stay aligned.
            if (window.getType() != 3 && chatsi.getWindowCount() > 0) {
                pagerAdapter.removeQueue(position);
                chatsi.removeWindow(title);

                updateBadge();
            }

            // Moves to the page before the closed one; closing the first page asks for -1, which
            // ViewPager clamps to 0.
            if (select)
                viewPager.setCurrentItem(position - 1);
        }
    }

    /**
     * Builds the room list from the server reply plus a free-text field with suggestions. Tapping
     * a room or pressing join calls joinChannel and closes the dialog.
     */
    @SuppressLint("InflateParams")
    public void showChannelDialog(final ArrayList<ChatItem> chatlist) {
        dismissDialogs();

        // These names only feed the AutoCompleteTextView dropdown; they are not joined or stored.
        final String[] suggestedChannels = {"Adultos", "Amigos", "Amor", "Argentina",
                "Ayuda", "Caribe", "Tertulia", "Chile", "Colombia",
                "Encuentros", "España", "Hot", "Latinos",
                "Lesbianas", "Mexico", "Peru", "Preguntados",
                "Usa", "Venezuela"};

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_chanlist, null);

        ListView listView = (ListView) layout.findViewById(R.id.chanList);
        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                channelListDialog.dismiss();
            }
        });

        // Sorts the received list in place by user count, largest first: counts 5, 40, 12 become
        // 40, 12, 5.
        Collections.sort(chatlist, new Comparator<ChatItem>() {
            public int compare(ChatItem o1, ChatItem o2) {
                int x1 = o1.getCount();
                int x2 = o2.getCount();

                return Integer.valueOf(x2).compareTo(x1);
            }
        });

        final ChannelListAdapter chanAdapter = new ChannelListAdapter(this, chatlist);
        listView.setAdapter(chanAdapter);
        // Positions map to the sorted list, since the adapter is built after sorting.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String channelName = chanAdapter.getChannelName(position);
                joinChannel(channelName);
                channelListDialog.dismiss();
            }
        });

        final AutoCompleteTextView nameChannel = (AutoCompleteTextView) layout.findViewById(R.id.nameChannel);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, suggestedChannels);
        nameChannel.setAdapter(adapter);

        Button joinButton = (Button) layout.findViewById(R.id.joinChannel);
        joinButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String channelName = nameChannel.getText().toString().trim();

                // Only a trimmed name longer than two characters is joined; "ab" or blank input is
                // ignored and the dialog stays open.
                if (!channelName.trim().equals("") && !channelName.trim().equals(" ")
                        && !channelName.isEmpty() && channelName.trim().length() > 2) {

                    joinChannel(channelName);
                    channelListDialog.dismiss();
                }
            }
        });

        channelListDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        channelListDialog.show();
    }

    /**
     * Lets the user pick one of several autocomplete matches. The chosen nick replaces the
     * selection autocompleteNick left in the input box.
     */
    @SuppressLint("SetTextI18n")
    public void showSearchResults(String[] matchingNames) {
        dismissDialogs();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_search, null);
        ListView listView = (ListView) layout.findViewById(R.id.searchlist);
        TextView txt = (TextView) layout.findViewById(R.id.toolbar_title);
        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);

        close.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchDialog.dismiss();
            }
        });

        // The title count uses the array length, which equals the list size since the list is a
        // direct copy.
        Arrays.sort(matchingNames, String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(matchingNames));
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        searchAdapter = new UserListAdapter(this, list);
        listView.setAdapter(searchAdapter);

        txt.setText(matchingNames.length + " coincidencias");
        // The adapter sorted list and the click position refer to the same data, and the pick is
        // prefix-stripped before insertNick strips again, which has no further effect.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = searchAdapter.getItem(position);
                insertNick(stripPrefix(item));
                searchDialog.dismiss();
            }
        });

        searchDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        searchDialog.show();
    }

    /**
     * Opens the START navigation drawer, or closes it when it is already open; the toolbar
     * navigation button calls this.
     */
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Fills the full-screen profile layout from a UserProfile whose fields must all be non-null.
     * It wires close, message and favourite buttons, a parallax photo header and an emoticon
     * image.
     */
    @SuppressLint({"InflateParams", "SetTextI18n"})
    protected void showProfileDialog(UserProfile profile) {
        if (profileDialog != null && profileDialog.isShowing()) {
            profileDialog.dismiss();
        }

        final String nick = profile.getNick();
        final String country = profile.getCountry();
        final String city = profile.getCity();
        final String gender = profile.getGender();
        final String age = profile.getAge();
        final String photoUrl = profile.getPic();
        final String status = profile.getStatus();
        final String phrase = profile.getInfo();
        final String emoticon = profile.getEmoticon();
        final String last_login = profile.getSince();

        final String ageSuffix;

        // The age part is dropped when the age is empty or equals "Anonimo" in any case; otherwise
        // "25" becomes ", 25 años" after the gender.
        if (age.toLowerCase().equals("Anonimo".toLowerCase()) || age.isEmpty() || age.equals("")) {
            ageSuffix = "";
        } else {
            ageSuffix = ", " + age + " años";
        }

        final LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_profile, null);
        final LinearLayout root = (LinearLayout) layout.findViewById(R.id.profile_root);

        final ObservableScrollView scrollView = (ObservableScrollView) layout.findViewById(R.id.profile_content);
        final ImageView photo = (ImageView) layout.findViewById(R.id.profile_photo);
        ImageView emoticonImage = (ImageView) layout.findViewById(R.id.profile_emoticon);
        TextView comments = (TextView) layout.findViewById(R.id.profile_comments);
        TextView txt_sex_age = (TextView) layout.findViewById(R.id.profile_gender);
        TextView txt_country_city = (TextView) layout.findViewById(R.id.profile_ubication);
        TextView txt_status = (TextView) layout.findViewById(R.id.profile_dating);
        TextView txt_time = (TextView) layout.findViewById(R.id.profile_time);
        TextView profile_title = (TextView) layout.findViewById(R.id.profile_title);
        ImageButton fav_add = (ImageButton) layout.findViewById(R.id.profile_fav);
        ImageButton send_message = (ImageButton) layout.findViewById(R.id.profile_message);
        ImageButton close = (ImageButton) layout.findViewById(R.id.profile_close);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                profileDialog.dismiss();
            }
        });

        send_message.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openQuery(nick.toLowerCase());
                profileDialog.dismiss();
            }
        });

        fav_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChatActions(ChatActivity.this, ChatActivity.this).addFavorite(nick.toLowerCase());
                refreshNames();
                profileDialog.dismiss();
            }
        });

        // Buttons use the nick lowercased, matching query titles and the favourites store; only
        // the title shows it uppercase.
        profile_title.setText(nick.toUpperCase());

        Drawable genderIcon, ubication, state, since;

        // If any of the four icons fails to load, all are set to null and none is attached, so the
        // rows stay uniform.
        try {
            genderIcon = ContextCompat.getDrawable(this, R.drawable.p_sexo);
            ubication = ContextCompat.getDrawable(this, R.drawable.p_ubicacion);
            state = ContextCompat.getDrawable(this, R.drawable.p_estado);
            since = ContextCompat.getDrawable(this, R.drawable.p_alta);
        } catch (Exception e) {
            genderIcon = null;
            ubication = null;
            state = null;
            since = null;
        }

        if (genderIcon != null && ubication != null && state != null && since != null) {
            // All four icons are sized to 40% of the gender icon's intrinsic height; a 60 px icon
            // gives 24 px squares.
            int h = (int) (genderIcon.getIntrinsicHeight() * 0.4);
            genderIcon.setBounds(0, 0, h, h);
            ubication.setBounds(0, 0, h, h);
            state.setBounds(0, 0, h, h);
            since.setBounds(0, 0, h, h);
            txt_sex_age.setCompoundDrawables(genderIcon, null, null, null);
            txt_country_city.setCompoundDrawables(ubication, null, null, null);
            txt_status.setCompoundDrawables(state, null, null, null);
            txt_time.setCompoundDrawables(since, null, null, null);
        }

        // The phrase row appears only for more than five characters, and it is rendered through
        // toHtml, so markup in it is interpreted.
        if (!phrase.isEmpty() && phrase.length() > 5) {
            comments.setVisibility(View.VISIBLE);
            comments.setText(toHtml(phrase));
        } else {
            comments.setVisibility(View.GONE);
        }

        // Gender, age, country and city are HTML-encoded before toHtml, with only the country in
        // bold.
        txt_sex_age.setText(toHtml(TextUtils.htmlEncode(gender + ageSuffix)));
        txt_country_city
                .setText(toHtml("<b>" + TextUtils.htmlEncode(country) + "</b>" + TextUtils.htmlEncode(city)));
        txt_status.setText(status);
        txt_time.setText(last_login.trim());

        // Moves the photo down by 70% of the scroll offset for a parallax effect; scrolling 100 px
        // shifts the photo 70 px.
        ScrollViewListener scrollViewListener = new ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView,
                                        int x, int y, int oldx, int oldy) {
                photo.setTranslationY(y * 0.7F);
            }
        };
        scrollView.setScrollViewListener(scrollViewListener);
        // Looks up a drawable named "i_" plus the lowercased emoticon. getIdentifier returns 0
        // when none exists, and a resource of 0 leaves the image without a background.
        emoticonImage.setBackgroundResource(getResources().getIdentifier("i_"+emoticon.toLowerCase(),
                "drawable", getPackageName()));

        runOnUiThread(new Runnable() {
            public void run() {
                Picasso.with(ChatActivity.this)
                        .load(photoUrl).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.photo_default)
                        .into(photo, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Both success and error reveal the scroll view, so the profile
                                // text appears whether or not the photo loads.
                                scrollView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                                scrollView.setVisibility(View.VISIBLE);
                            }
                        });

                // Waits for the first layout pass so the root has a measured width, then removes
                // itself to run only once; before Jelly Bean only the older removal method name
                // exists.
                root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // Sets the photo height to the root width, making the header photo square
                        // on any screen.
                        photo.getLayoutParams().height = root.getMeasuredWidth();
                    }
                });

                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        });

        profileDialog = new AlertDialog.Builder(this, R.style.ProfileTheme)
                .setCancelable(true).setView(layout).create();

        profileDialog.show();

        // setLayout is applied after show(), so it overrides the size the dialog window took when
        // it appeared.
        Window window = profileDialog.getWindow();

        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }
    }

    /**
     * Opens the last URL found in the tapped text; text without a URL is copied to the clipboard
     * instead.
     */
    @Override
    public void onUrlClicked(String text) {
        ChatActions chatActions = new ChatActions(this, this);
        String url = ChatActions.extractLastUrl(text);

        if (url != null) {
            chatActions.openLink(url.trim(), text);
        } else {
            ChatActions.copyToClipboard(text, this);
        }
    }

    @SuppressLint("SetTextI18n")
    public void updateBadge() {
        // Shows one fewer than the number of chatsi windows; with three windows the badge reads
        // "2".
        badgeText.setText((chatsi.getWindowCount() -1) + "");
        pagerAdapter.refreshTabs();
    }

    /**
     * Strips the mode prefix before selectNick compares the nick with the channel's user list.
     */
    @Override
    public void onNickClicked(String nick) {
        selectNick(stripPrefix(nick));
    }

    /**
     * Lists every chatsi window in a RecyclerView, highlighting the current page, with a
     * swipe-or-tap controller attached through WindowListController.
     */
    @SuppressLint("InflateParams")
    public void showTabsDialog() {
        dismissDialogs();

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_tabs, null);
        RecyclerView listView = (RecyclerView) layout.findViewById(R.id.tab_list);
        TextView txt = (TextView) layout.findViewById(R.id.toolbar_title);
        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tabsDialog.dismiss();
            }
        });

        txt.setText("Ventanas (" + chatsi.getWindows().size() + ")");
        ArrayList<MessageQueue> list = new ArrayList<>();

        final TabAdapter adapter = new TabAdapter(this, list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), layoutManager.getOrientation());

        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.addItemDecoration(dividerItemDecoration);
        listView.setAdapter(adapter);
        listView.setHasFixedSize(true);

        WindowListController controller = new WindowListController(this, listView);
        controller.attach();

        // The adapter starts on an empty list and receives the chatsi window collection here,
        // after the controller is attached.
        adapter.setTabs(chatsi.getWindows());
        adapter.notifyDataSetChanged();
        adapter.setSelected(viewPager.getCurrentItem());

        tabsDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        tabsDialog.show();
    }

    /**
     * When connected, the profile goes through the ad flow, which disconnects and re-registers
     * before fetching; otherwise it is fetched directly with a trimmed, lowercased nick.
     */
    @Override
    public void onProfileRequested(String nick) {
        if(serviceBinder.getConnection().isConnected()) {
            showAdAndOpen(2, nick);
        } else {
            fetchProfile(nick.trim().toLowerCase());
        }
    }

    public void showFavorites() {
        dismissDialogs();
        // Requests fresh names before opening, so the user list reflects favourites changed from
        // this dialog.
        refreshNames();

        FavoriteStore storage = new FavoriteStore();
        ArrayList<String> items = storage.loadFavorites(this);
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_fav, null);

        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                favoritesDialog.dismiss();
            }
        });

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.fav_list);
        TextView empty = (TextView) layout.findViewById(R.id.fav_empty);

        final PendingRemovalAdapter adapter = new PendingRemovalAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        FavoritesController controller = new FavoritesController(this, recyclerView);
        controller.attach();
        // Each change from the controller refreshes the list rows and requests names again, so the
        // drawer's favourites count follows.
        controller.setOnChangeListener(new FavoritesController.ChangeListener() {
            @Override
            public void onChanged(String nick) {
                adapter.notifyDataSetChanged();
                refreshNames();
            }
        });

        // An empty list shows the empty-state text in place of the list; this is decided once when
        // the dialog opens.
        if(items.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        favoritesDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        favoritesDialog.show();
    }

    /**
     * Blocks the nick, closes its query window without changing page, refreshes names and closes
     * the user drawer; the nick is lowercased to match stored entries and window titles.
     */
    @Override
    public void onUserBlocked(String nick) {
        new ChatActions(this, this).blockUser(nick.trim().toLowerCase());
        closeConversation(nick.trim().toLowerCase(), false);
        refreshNames();
        hideDrawer();
    }

    /**
     * Same structure as showFavorites, but over the ignore list with BlockListAdapter and
     * BlockListController.
     */
    public void showBlockList() {
        dismissDialogs();
        refreshNames();

        IgnoreStore storage = new IgnoreStore();
        ArrayList<String> items = storage.loadIgnores(this);
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_block, null);

        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                blockDialog.dismiss();
            }
        });

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.block_list);
        TextView empty = (TextView) layout.findViewById(R.id.block_empty);

        final BlockListAdapter adapter = new BlockListAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        BlockListController controller = new BlockListController(this, recyclerView);
        controller.attach();
        controller.setOnChangeListener(new BlockListController.ChangeListener() {
            @Override
            public void onChanged(String nick) {
                adapter.notifyDataSetChanged();
                refreshNames();
            }
        });

        if(items.size() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        blockDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        blockDialog.show();
    }

    public void openQuery(String nick) {
        ChatActions chatActions = new ChatActions(this, this);

        // A query opens when private messages are not blocked in settings, or when the nick is a
        // favourite even while they are blocked.
        if (!(settings.isQueryBlocked()) || chatActions.isFavorite(nick.trim().toLowerCase())) {
            // Window titles for queries are always lowercase, so "Ana" and "ana" share one window.
            String title = nick.toLowerCase();
            MessageQueue window = chatsi.getWindow(title);

            // An existing window is reused; only a new one is added to chatsi and the pager and
            // announced with conversation.new.
            if (window == null) {
                window = new MessageQueue.UserQueue(title);
                chatsi.addWindow(window);
                pagerAdapter.add(window);

                Intent intent = ChatIntents.create("chat.colombia.conversation.new", title);
                serviceBinder.getConnection().sendBroadcast(intent);
            }

            // Selects by title, so the position argument 0 is not used here.
            openConversation(title, 0);
            updateBadge();
        } else {
            new ChatNotice(this, getResources().getString(R.string.query_are_blocked), R.drawable.a_warning).show();
        }
    }

    /**
     * Adds chatsi's window with this title to the pager; the window must exist in chatsi.
     */
    public void addConversation(String title) {
        if(!(pagerAdapter.indexOf(title) == 1)) {
            pagerAdapter.add(chatsi.getWindow(title));

            // Only type 1 windows switch to the new last page, and only when chatsi holds more
            // than one window; any exception during the switch is ignored.
            if (chatsi.getWindow(title).getType() == 1) {
                try {
                    // Switch to the newly added channel
                    if (chatsi.getWindowCount() > 1) {
                        openConversation("", pagerAdapter.getQueueCount() -1);
                    }
                } catch (Exception e) {
                    // Do nothing...
                }
            }

            // Updates the badge and tab titles after each add.
            updateBadge();
        }
    }

    @SuppressLint("InflateParams")
    public void showEmoticons() {
        dismissDialogs();

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_emoticon, null);
        final ArrayList<ValuePair> list = new ArrayList<>();

        // Starts with the first emoticon set; the button below appends the second set once and
        // then hides itself.
        EmoticonSource source = new EmoticonSource();
        list.addAll(source.load());

        final EmoticonAdapter adapter  = new EmoticonAdapter(this, list);
        GridView gridView = (GridView) layout.findViewById(R.id.emoView);

        final Button button = (Button) layout.findViewById(R.id.load_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                EmoticonSource source = new EmoticonSource();
                list.addAll(source.loadMore());

                adapter.notifyDataSetChanged();
                button.setVisibility(View.GONE);
            }
        });

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Appends a space and the chosen emoticon code to the existing input, then moves
                // the cursor to the end so typing continues after it.
                String message =  inputText.getText().toString() + " " + adapter.getEmoticon(pos);
                inputText.setText(message);
                inputText.setSelection(inputText.getText().length());

                emoticonDialog.dismiss();
            }
        });

        emoticonDialog = new AlertDialog.Builder(this, R.style.EmoticonDialog)
                .setView(layout).create();
        emoticonDialog.show();
    }

    /**
     * Adds a page only when the pager does not already have one with this title.
     */
    @Override
    public void onConversationAdded(String title) {
        if(pagerAdapter.indexOf(title) == -1) {
            addConversation(title);
        }
    }

    public void showNickDialog() {
        dismissDialogs();
        View layout = LayoutInflater.from(this).inflate(R.layout.layout_nick, null);

        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);
        close.setOnClickListener(new OnClickListener() { public void onClick(View view) {
            nickDialog.dismiss();
        }});

        final EditText nickField = (EditText) layout.findViewById(R.id.nicktext);
        final EditText passField = (EditText) layout.findViewById(R.id.passtext);
        final TextView error_input = (TextView) layout.findViewById(R.id.nickerror);
        CheckBox use_pass = (CheckBox) layout.findViewById(R.id.checkBox);
        Button nick_change = (Button) layout.findViewById(R.id.nickchange);

        // Toggles the password field and the usePassword flag together; validation below reads the
        // flag.
        use_pass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passField.getVisibility() == View.GONE) {
                    passField.setVisibility(View.VISIBLE);
                    usePassword = true;
                } else {
                    passField.setVisibility(View.GONE);
                    usePassword = false;
                }
            }
        });

        nick_change.setOnClickListener(new OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View view) {
                String newnick, password;
                newnick = nickField.getText().toString().trim();
                password = passField.getText().toString().trim();

                // A nick must start with a letter or underscore, followed by letters, digits or ^
                // - ` [ ] { } | _ \. For example "ana_1" passes and "1ana" fails.
                Pattern nickPattern = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9^\\-`\\[\\]{}|_\\\\]*$");
                Matcher matcher = nickPattern.matcher(newnick);

                // Checks in order: missing password when requested, blank nick, fewer than three
                // characters, then the pattern. Only the first failure is shown.
                if (usePassword && password.trim().isEmpty()) {
                    error_input.setText("No tienes clave para este nick?");
                } else if (newnick.trim().isEmpty() || newnick.trim().equals("")) {
                    error_input.setText(getResources().getString(R.string.validation_blank_nickname));
                } else if (newnick.trim().length() < 3) {
                    error_input.setText(getResources().getString(R.string.validation_short_nickname));
                } else if (newnick.trim().equals(" ")) {
                    error_input.setText(getResources().getString(R.string.validation_blank_nickname));
                } else if (!matcher.matches()) {
                    error_input.setText(getResources().getString(R.string.validation_invalid_nickname));
                } else {
                    // With a password, GHOST is sent before the nick change and IDENTIFY after it,
                    // so the change and identification happen in that order.
                    if (!password.isEmpty() && !password.equals("")) {
                        serviceBinder.getConnection().getIrc().sendRaw("NS GHOST "+newnick+" "+password);
                    }

                    serviceBinder.getConnection().getIrc().changeNick(newnick);
                    if (!password.isEmpty() && !password.equals("")) {
                        serviceBinder.getConnection().getIrc().sendRaw("NS IDENTIFY "+newnick+" "+password);
                    }

                    nickDialog.dismiss();
                    return;
                }

                // Reached only on validation failure, so the error text is shown while the dialog
                // stays open.
                error_input.setVisibility(View.VISIBLE);
            }
        });

        nickDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        nickDialog.show();
    }

    /**
     * Closes only the END user-list drawer; the navigation drawer is untouched.
     */
    public void hideDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Moves a window's pending messages into its page's MessageAdapter. It stops silently when
     * chatsi has no such window or its page adapter does not exist yet; those messages stay
     * pending until onResume hands them over.
     */
    @Override
    public void flushPending(String target) {
        MessageQueue window = chatsi.getWindow(target);

        if (window == null)
            return;

        MessageAdapter adapter = pagerAdapter.getMessageAdapter(target);
        if (adapter == null)
            return;

        // Drains until the queue reports nothing pending or poll returns null.
        while (window.hasPending()) {
            ChatMessage message = window.poll();

            if (message == null)
                return;

            adapter.addMessage(message);
            // Each flushed message sets the window state, 5 for group 1 messages and 3 otherwise,
            // so the last message polled decides the final state.
            window.setState((message.getGroup() == 1) ? 5 : 3);
        }
    }

    public void showStatusMenu() {
        dismissDialogs();
        // Reads the current window's title before the dialog opens, so the chosen action applies
        // to that window even if the page changes later.
        final String title = pagerAdapter.getQueue(viewPager.getCurrentItem()).getName().toLowerCase();

        final ArrayList<ValuePair> items = new ArrayList<>();
        MenuAdapter adapter = new MenuAdapter(this, items);

        items.add(new ValuePair("Desconectar", R.drawable.menu_power));
        items.add(new ValuePair("Limpiar", R.drawable.menu_clean));
        items.add(new ValuePair("Listado de salas", R.drawable.menu_list));

        // Indices 0 to 2 follow the order the items were added; reordering the items requires
        // matching changes here.
        statusMenuDialog = new AlertDialog.Builder(ChatActivity.this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    confirmDisconnect();
                                } else if (which == 1) {
                                    clearConversation(title);
                                } else if (which == 2) {
                                    showChannelList();
                                }

                                statusMenuDialog.dismiss();
                            }
                        }).create();
        statusMenuDialog.show();
    }

    /**
     * Builds a per-nick menu whose entries carry action codes: 10 query, 11 profile, 12 block or
     * 13 unblock, 15 or 16 add or remove favourite, 14 insert the nick into the input.
     */
    public void showUserMenu(final String nick) {
        dismissDialogs();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.layout_user, null);

        TextView txt = (TextView) layout.findViewById(R.id.toolbar_title);
        ImageButton close = (ImageButton) layout.findViewById(R.id.toolbar_close);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                userMenuDialog.dismiss();
            }
        });

        txt.setText(nick);

        final ArrayList<UserMenuItem> items = new ArrayList<>();
        items.add(new UserMenuItem(getResources().getString(R.string.user_query), R.drawable.item_message, 10));
        items.add(new UserMenuItem(getResources().getString(R.string.user_profile), R.drawable.item_account, 11));

        ChatActions chatActions = new ChatActions(this, this);
        // Offers block or unblock depending on whether the lowercased nick is currently blocked.
        items.add(!chatActions.isBlocked(nick.trim().toLowerCase())
                ? new UserMenuItem(getResources().getString(R.string.user_block), R.drawable.item_block, 12)
                : new UserMenuItem(getResources().getString(R.string.user_unblock), R.drawable.item_block, 13));
        // Offers add or remove favourite depending on whether the lowercased nick is already a
        // favourite.
        items.add(!chatActions.isFavorite(nick.trim().toLowerCase())
                ? new UserMenuItem(getResources().getString(R.string.user_favorite), R.drawable.item_star, 15)
                : new UserMenuItem("Eliminar Favorito",  R.drawable.item_star, 16));
        items.add(new UserMenuItem(getResources().getString(R.string.user_reply), R.drawable.item_add, 14));

        ListView listView = (ListView) layout.findViewById(R.id.nicknamemenu);
        final UserMenuAdapter adapter = new UserMenuAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the action code of the tapped entry, independent of its position in the
                // list.
                int action = adapter.getAction(position);

                // When connected, the query goes through the ad flow; otherwise a half-second
                // pause on the main thread precedes openQuery.
                if (action == 10) {
                    if(serviceBinder.getConnection().isConnected()) {
                        showAdAndOpen(1, nick);
                    } else {
                        try { Thread.sleep(500); }
                        catch (InterruptedException e) { e.printStackTrace();  }
                        openQuery(nick.trim().toLowerCase());
                    }
                    hideDrawer();
                }

                // Same connected or direct split as onProfileRequested.
                if (action == 11) {
                    if(serviceBinder.getConnection().isConnected()) {
                        showAdAndOpen(2, nick);
                    } else {
                        fetchProfile(nick.trim().toLowerCase());
                    }
                }

                // Blocking also closes any query window with that nick, without moving to another
                // page.
                if (action == 12) {
                    new ChatActions(ChatActivity.this, ChatActivity.this).blockUser(nick.trim().toLowerCase());
                    closeConversation(nick.trim().toLowerCase(), false);
                    refreshNames();
                    hideDrawer();
                }

                if (action == 13) {
                    new ChatActions(ChatActivity.this, ChatActivity.this).unblockUser(nick.trim().toLowerCase());
                    refreshNames();
                    hideDrawer();
                }

                if (action == 15) {
                    new ChatActions(ChatActivity.this, ChatActivity.this).addFavorite(nick.trim().toLowerCase());
                    refreshNames();
                    hideDrawer();
                }

                if (action == 16) {
                    new ChatActions(ChatActivity.this, ChatActivity.this).removeFavorite(nick.trim().toLowerCase());
                    refreshNames();
                    hideDrawer();
                }

                // Inserts the nick at the cursor as a reply, with a colon when at the start of the
                // line.
                if (action == 14) {
                    insertNick(nick);
                    hideDrawer();
                }

                // The menu always closes after a tap, whatever action ran.
                userMenuDialog.dismiss();
            }
        });

        userMenuDialog = new AlertDialog.Builder(ChatActivity.this, R.style.MyAlertDialogStyle)
                .setView(layout).setCancelable(true).create();
        userMenuDialog.show();
    }

    public void showChannelMenu() {
        dismissDialogs();
        final String title = pagerAdapter.getQueue(viewPager.getCurrentItem()).getName().toLowerCase();

        final ArrayList<ValuePair> items = new ArrayList<>();
        MenuAdapter adapter = new MenuAdapter(this, items);

        items.add(new ValuePair("Cerrar", R.drawable.menu_close));
        items.add(new ValuePair("Limpiar", R.drawable.menu_clean));
        items.add(new ValuePair("Usuarios conectados", R.drawable.menu_users));
        items.add(new ValuePair("Listado de salas", R.drawable.menu_list));

        // Indices 0 to 3 follow the order close, clear, users, room list; close also parts the
        // channel and selects the previous page.
        channelMenuDialog = new AlertDialog.Builder(ChatActivity.this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    closeConversation(title, true);
                                } else if (which == 1) {
                                    clearConversation(title);
                                } else if (which == 2) {
                                    showUsers();
                                } else if (which == 3) {
                                    showChannelList();
                                }

                                channelMenuDialog.dismiss();
                            }
                        }).create();
        channelMenuDialog.show();
    }

    /**
     * Shown on a server ban with the given reason and cannot be cancelled. Accept leaves through
     * restartSession; the other button tries reconnect.
     */
    public void showDisconnected(String reason) {
        dismissDialogs();
        disconnectedDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("DESCONECTADO").setMessage("Motivo: " + reason)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                disconnectedDialog.dismiss();
                                restartSession();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.reconnect),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                disconnectedDialog.dismiss();
                                reconnect();
                            }
                        }).create();
        disconnectedDialog.show();
    }

    /**
     * The current window's name is the other user's nick, so profile, block and favourite act on
     * it directly.
     */
    public void showQueryMenu() {
        dismissDialogs();
        final String title = pagerAdapter.getQueue(viewPager.getCurrentItem()).getName().toLowerCase();

        final ArrayList<ValuePair> items = new ArrayList<ValuePair>();
        final MenuAdapter adapter = new MenuAdapter(this, items);

        items.add(new ValuePair("Cerrar", R.drawable.menu_close));
        items.add(new ValuePair("Limpiar", R.drawable.menu_clean));
        items.add(new ValuePair("Ver perfil", R.drawable.menu_account));
        items.add(new ValuePair("Bloquear", R.drawable.menu_block));
        items.add(new ValuePair("Añadir favorito",  R.drawable.menu_star));

        queryMenuDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(true).setAdapter(adapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    closeConversation(title, true);
                                } else if (which == 1) {
                                    clearConversation(title);
                                } else if (which == 2) {
                                    fetchProfile(title);
                                } else if (which == 3) {
                                    // Blocking also closes the window and moves to the previous
                                    // page.
                                    new ChatActions(ChatActivity.this, ChatActivity.this).blockUser(title);
                                    closeConversation(title, true);
                                    refreshNames();
                                } else if (which == 4) {
                                    new ChatActions(ChatActivity.this, ChatActivity.this).addFavorite(title);
                                    refreshNames();
                                }

                                queryMenuDialog.dismiss();
                            }
                        }).create();
        queryMenuDialog.show();
    }

    public void showBanned(String channel) {
        // Removes the channel from the saved list, but unlike a kick its window is not closed
        // here.
        new ChatActions(this, this).removeChannel(channel);

        dismissDialogs();
        final String title = channel.substring(1).toUpperCase();

        banDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(getResources().getString(R.string.dialog_ban_title))
                .setMessage(getResources().getString(R.string.dialog_ban_text) + ": " + title)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        banDialog.dismiss();
                    }
                }).create();
        banDialog.show();
    }

    /**
     * Disconnecting only happens on accept; cancel just closes the dialog.
     */
    public void confirmDisconnect() {
        dismissDialogs();
        disconnectDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(getResources().getString(R.string.dialog_disconnect_text))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                disconnectDialog.dismiss();
                                disconnectSession();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                disconnectDialog.dismiss();
                            }
                        }).create();
        disconnectDialog.show();
    }

    /**
     * Shows a NickServ message with a second button that opens the nick dialog.
     */
    public void showNickServ(String msg) {
        dismissDialogs();
        nickServDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                nickServDialog.dismiss();
                            }
                        })
                .setNegativeButton("Cambiar Nick", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nickServDialog.dismiss();
                        showNickDialog();
                    }
                }).create();
        nickServDialog.show();
    }

    public void disconnectSession() {
        dismissDialogs();
        // disconnecting is set first, so an onServiceDisconnected arriving during shutdown drops
        // the binder instead of reconnecting.
        disconnecting = true;
        chatsi.setConnectionWanted(false);
        chatsi.setConnectionState(0);
        serviceBinder.getConnection().getIrc().quit();
        chatsi.reset();
        exitApp();
    }

    /**
     * An empty message shows nothing.
     */
    public void showAlert(String msg) {
        if (!msg.isEmpty()) {
            dismissDialogs();
            alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    /**
     * Like disconnectSession but without sending quit or resetting the connection state before
     * exitApp.
     */
    public void restartSession() {
        dismissDialogs();
        disconnecting = true;
        chatsi.setConnectionWanted(false);
        chatsi.reset();
        exitApp();
    }

    public void clearConversation(String title) {
        MessageQueue queue = chatsi.getWindow(title);

        if (queue != null) {
            // Clears the stored queue first, then the visible adapter. When the page has no
            // adapter the resulting exception is swallowed, leaving only the queue cleared.
            try {
                queue.clearAll();
                MessageAdapter adapter = pagerAdapter.getMessageAdapter(queue.getName());
                adapter.clear();
            } catch (Exception e) {
                // Do nothing...
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing. The two codes started from the navigation listener are
        // handled before the data check, since they do not need returned data.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 1) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    public void run() {
                        backgroundLayout.setBackgroundColor(settings.getBackgroundColor());

                        // Re-syncs the footer from settings. setChecked and setProgress notify the
                        // listeners when the value changes, so setupFooter's handlers may store
                        // the value again and show their notices.
                        queryToggle.setChecked(settings.isQueryBlocked());
                        notificationToggle.setChecked(settings.isNotification());

                        fontSizeBar.setProgress(settings.getFontSize());
                        fontSizeText.setText("Tamaño de fuente: "+settings.getFontSize());

                        // The input uses 90% of the stored font size; a setting of 20 gives 18 sp.
                        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                               (float) (settings.getFontSize() * 0.9));
                    }
                });
            }

            // Reloads the avatar after the account screen, only when the user is authenticated.
            if (requestCode == 2 && settings.isAuth()) {
                loadAvatar();
            }

            if (data == null)
                return;

            // Code 3 results carry a nick and an action code: 10 opens a query after a half-second
            // pause, and 15 adds the nick as a favourite.
            if (requestCode == 3) {

                String nick = data.getStringExtra("chat_user");
                int action = data.getIntExtra("chat_action", 0);

                if (action == 10) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    openQuery(nick);
                }

                if (action == 15) {
                    new ChatActions(this, this).addFavorite(nick.trim().toLowerCase());
                    refreshNames();
                }
            }
        }
    }

    /**
     * With both drawers closed, Back sends the user to the home screen instead of finishing, so
     * the activity and connection stay alive. Otherwise it closes the user drawer first, then the
     * navigation drawer.
     */
    @Override
    public void onBackPressed() {
        if (!drawerLayout.isDrawerOpen(Gravity.END)
                && !drawerLayout.isDrawerOpen(Gravity.START)) {
            goHome();
        } else if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Keeps the drawer toggle icon in step with the new configuration.
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the static field with the shared singleton before anything reads it.
        chatsi = Chatsi.getInstance();
        settings = new AppSettings(this);
        setContentView(R.layout.layout_chat);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.app_name);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.toolbar_menu);

            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDrawer();
                }
            });
        }

        backgroundLayout = (RelativeLayout) findViewById(R.id.background_chat);
        backgroundLayout.setBackgroundColor(settings.getBackgroundColor());

        drawerLayout = (ChatsiDrawerLayout) findViewById(R.id.drawer_chat);
        // A toggle with no description strings, used only to keep the home icon in sync with the
        // drawers.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Locking closed stops swipe gestures from opening either drawer, while openDrawer and
        // closeDrawer calls from code still work.
        drawerLayout.setDrawerLockMode(ChatsiDrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        footerView = (FooterNavigationView) findViewById(R.id.main_menu);
        footerView.setNavigationListener(navigationListener);

        View headerLayout = footerView.getHeaderView();

        nickText = (TextView) headerLayout.findViewById(R.id.profileNick);
        nickText.setShadowLayer(2, -2, +2, Color.BLACK);
        profilePhoto = (ImageView) headerLayout.findViewById(R.id.profilePhoto);
        profileBackground = (ImageView) headerLayout.findViewById(R.id.profileBackground);

        inputText = (EditText) findViewById(R.id.input);
        inputText.setOnKeyListener(inputKeyListener);
        inputText.setTypeface(Typeface.SANS_SERIF);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (settings.getFontSize() * 0.9));

        favoritesButton = (Button) findViewById(R.id.userlist_change);
        userListTitle = (TextView) findViewById(R.id.userlist_title);
        userList = (RecyclerView) findViewById(R.id.userlist_users);

        userSearch = (SearchView) findViewById(R.id.userlist_search);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Links the tabs to the pager before the adapter is set; the adapter set below supplies
        // the tab titles.
        tabLayout.setupWithViewPager(viewPager);

        pagerAdapter = new ChatPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        searchButton = (Button) findViewById(R.id.fab_search);
        searchButton.setOnClickListener(searchClickListener);

        sendButton = (Button) findViewById(R.id.fab_send);
        sendButton.setOnClickListener(sendClickListener);

        badgeText = (TextView) findViewById(R.id.badge);
        alertsText = (TextView) findViewById(R.id.alerts);

        badgeContent = (RelativeLayout) findViewById(R.id.badge_content);
        badgeContent.setOnClickListener(badgeClickListener);

        emoticonButton = (Button) findViewById(R.id.fab_emoticon);
        emoticonButton.setOnClickListener(emoticonClickListener);

        // Setup footer controls
        setupFooter();

        // Receiver for conversation events
        messageReceiver = new ChatEventReceiver(this);
        // The receivers accept broadcasts only from senders holding ChatIntents.PERMISSION.
        registerReceiver(messageReceiver, new IntentFilter("chat.colombia.conversation.message"), ChatIntents.PERMISSION, null);
        registerReceiver(messageReceiver, new IntentFilter("chat.colombia.conversation.new"), ChatIntents.PERMISSION, null);
        registerReceiver(messageReceiver, new IntentFilter("chat.colombia.conversation.remove"), ChatIntents.PERMISSION, null);

        // Receiver for bundles sent by the service
        bundleReceiver = new BundleReceiver(this);
        registerReceiver(bundleReceiver, new IntentFilter("chat.colombia.bundle.send"), ChatIntents.PERMISSION, null);

        // Enable service in foreground mode
        Intent service = new Intent(this, ChatsiService.class);
        // The service is started with the foreground action and then bound with no flags, so
        // binding attaches to the running service and does not create it. The binder arrives later
        // in onServiceConnected.
        service.setAction("chat.colombia.service.foreground");
        startService(service);
        bindService(service, this, 0);

        // Show first chat dialog
        showFirstChatHint();

        // Set Nick name
        nickText.setText(settings.getMyNick());

        // Authenticated users get their remote avatar; others get the default circular photo.
        if (settings.isAuth()) {
            loadAvatar();
        } else {
            loadProfilePhoto();
        }

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nav_chat, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed before unbinding so none stays attached to a destroyed window; the
        // two receivers registered in onCreate are released here.
        dismissDialogs();
        unbindService(this);
        unregisterReceiver(messageReceiver);
        unregisterReceiver(bundleReceiver);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        MessageQueue queue = pagerAdapter.getQueue(viewPager.getCurrentItem());

        switch (item.getItemId()) {
            case R.id.home: {
                break;
            }

            case R.id.users: {
                showUsers();
                break;
            }
            case R.id.more: {
                // The overflow menu depends on the window type: status, channel and query windows
                // each get their own menu.
                if (queue.getType() == 3) {
                    showStatusMenu();
                } else if (queue.getType() == 1) {
                    showChannelMenu();
                } else if (queue.getType() == 2) {
                    showQueryMenu();
                }
                break;
            }
            case R.id.close: {
                closeConversation(queue.getName().toLowerCase(), true);
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        chatsi.setChatShown(false);

        // Marks the chat as hidden and detaches the connection from this activity while paused.
        if ((serviceBinder != null) && (serviceBinder.getConnection() != null)) {
            serviceBinder.getConnection().detach();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle once the activity's state has been restored.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Collection<MessageQueue> all = chatsi.getWindows();

        for (MessageQueue window : all) {
            String target = window.getName();
            MessageAdapter adapter = pagerAdapter.getMessageAdapter(target);

            // Pages with an adapter receive the pending messages in one batch, and the pending
            // list is cleared. Windows without a page are added so chatsi and the pager match
            // again.
            if (adapter != null) {
                adapter.addLatest(window.getPending());
                window.clearPending();
            } else if (pagerAdapter.indexOf(target) == -1) {
                onConversationAdded(target);
            }

            // The current window with unread mentions is acknowledged on return, the same way
            // onPageSelected does it.
            if (window.getState() == 2 && window.getCounter() > 0) {
                // Tell the service we read new messages
                // for this specific window...
                Intent intent = new Intent(this, ChatsiService.class);
                intent.setAction("chat.colombia.service.ack_new_mentions");
                intent.putExtra("chat.colombia.service.ack_convtitle", target);
                startService(intent);
            }
        }

        // Remove any missing conversations
        int pages = pagerAdapter.getQueueCount();
        // Removes pages whose window chatsi no longer holds. The index steps back after each
        // removal because the next page shifts into the same slot: with pages A B C and windows A
        // C, B goes at 1 and C is then checked at 1.
        if (pages > all.size()) {
            for (int i = 0; i < pages; i++) {
                if (!all.contains(pagerAdapter.getQueue(i))) {
                    pagerAdapter.removeQueue(i);
                    pages--;
                    i--;
                }
            }
        }

        // Marked shown only after the pager has been brought in line with chatsi.
        chatsi.setChatShown(true);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        serviceBinder = (ChatBinder) iBinder;

        // Connects automatically only when the state is 3 and the launching intent carries the
        // "connect" extra; the state is set to 1 before connect, as in reconnect.
        if (chatsi.getConnectionState() == 3 && getIntent().hasExtra("connect")) {
            chatsi.setConnectionState(1);
            serviceBinder.connect();
        }

        // The listener is registered on every bind, with or without a new connection.
        serviceBinder.getConnection().setListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // A deliberate shutdown drops the binder; any other loss of the service triggers
        // reconnect.
        if (disconnecting) {
            serviceBinder = null;
        } else {
            reconnect();
        }
    }

    /**
     * Tears down in order: connection disconnect, dialogs closed, one second on the main thread,
     * service stopped, then MainActivity started with ISCLOSE set and this activity finished.
     */
    public void exitApp() {
        serviceBinder.getConnection().disconnect();

        dismissDialogs();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        stopService(new Intent(this, ChatsiService.class));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ISCLOSE", true);
        startActivity(intent);
        finish();
    }

    /**
     * dismissDialogs also cancels any previous fetch, so only the newest task can reach
     * onPostExecute.
     */
    public void fetchProfile(String nick) {
        dismissDialogs();
        profileTask = new ProfileFetchTask();
        profileTask.execute(nick);
    }

    public void dismissDialogs() {
        if (baseDialog != null && baseDialog.isShowing())
            baseDialog.dismiss();
        if (disconnectDialog != null && disconnectDialog.isShowing())
            disconnectDialog.dismiss();
        if (userMenuDialog != null && userMenuDialog.isShowing())
            userMenuDialog.dismiss();
        if (channelListDialog != null && channelListDialog.isShowing())
            channelListDialog.dismiss();
        if (profileDialog != null && profileDialog.isShowing())
            profileDialog.dismiss();
        if (infoDialog != null && infoDialog.isShowing())
            infoDialog.dismiss();
        if (nickServDialog != null && nickServDialog.isShowing())
            nickServDialog.dismiss();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (searchDialog != null && searchDialog.isShowing())
            searchDialog.dismiss();
        if (nickDialog != null && nickDialog.isShowing())
            nickDialog.dismiss();
        if (emoticonDialog != null && emoticonDialog.isShowing())
            emoticonDialog.dismiss();
        if (favoritesDialog != null && favoritesDialog.isShowing())
            favoritesDialog.dismiss();
        if (blockDialog != null && blockDialog.isShowing())
            blockDialog.dismiss();
        if (disconnectedDialog != null && disconnectedDialog.isShowing())
            disconnectedDialog.dismiss();
        if (banDialog != null && banDialog.isShowing())
            banDialog.dismiss();
        if (kickDialog != null && kickDialog.isShowing())
            kickDialog.dismiss();
        if (commandDialog != null && commandDialog.isShowing())
            commandDialog.dismiss();
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (reconnectDialog != null && reconnectDialog.isShowing())
            reconnectDialog.dismiss();
        if (statusMenuDialog != null && statusMenuDialog.isShowing())
            statusMenuDialog.dismiss();
        if (queryMenuDialog != null && queryMenuDialog.isShowing())
            queryMenuDialog.dismiss();
        if (channelMenuDialog != null && channelMenuDialog.isShowing())
            channelMenuDialog.dismiss();
        if (tabsDialog != null && tabsDialog.isShowing())
            tabsDialog.dismiss();
        if (adDialog != null && adDialog.isShowing())
            adDialog.dismiss();

        // Cancels with interruption allowed; a running download may be interrupted, and
        // onPostExecute is skipped.
        if (profileTask != null)
            profileTask.cancel(true);
    }

    /**
     * Replaces only the info dialog, without dismissDialogs; showProfile has already closed the
     * others.
     */
    public void showInfoDialog(String msg) {
        if (infoDialog != null && infoDialog.isShowing())
            infoDialog.dismiss();

        infoDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                infoDialog.dismiss();
                            }
                        }).create();
        infoDialog.show();
    }

    public void goHome() {
        dismissDialogs();

        // Brings the launcher to the front; the activity is not finished, so the chat continues in
        // the background.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Shows users only for type 1 windows; query and status windows get a notice explaining that a
     * channel must be selected.
     */
    public void showUsers() {
        MessageQueue queue = pagerAdapter.getQueue(viewPager.getCurrentItem());
        ChatNotice message;

        if (queue.getType() == 1) {
            showUserList(queue.getName(), serviceBinder.getConnection().getIrc().getUsers(queue.getName()));
        } else if (queue.getType() == 2) {
            message = new ChatNotice(this,
                    "Debes seleccionar un canal para ver los usuarios conectados. Ahora tienes seleccionado un Privado.",
                    R.drawable.a_warning);
            message.show();
        } else if (queue.getType() == 3) {
            message = new ChatNotice(this,
                    "Debes seleccionar un canal para ver los usuarios conectados. Ahora tienes seleccionado el Status.",
                    R.drawable.a_warning);
            message.show();
        }
    }

    /**
     * Asks the server for names again, so nick lists follow changes to favourites and blocks.
     */
    public void refreshNames() {
        serviceBinder.getConnection().getIrc().requestNames();
    }

    public void loadAvatar() {
        dismissDialogs();

        if (settings.isAuth()) {
            String url = settings.getMyPic();

            // A null picture URL leaves the header untouched; an empty one shows the default
            // photo.
            if (url == null)
                return;

            if (url.isEmpty() || url.equals("")) {
                Picasso.with(ChatActivity.this)
                        .load(R.drawable.photo_default)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .transform(new CircleTransform())
                        .into(profilePhoto);
            } else {
                Picasso.with(ChatActivity.this)
                        .load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .error(R.drawable.photo_default)
                        .transform(new CircleTransform())
                        .into(profilePhoto);

                // The same URL is loaded a second time, blurred through BlurTransform, as the
                // header background; on failure the background keeps its previous image.
                Picasso.with(ChatActivity.this)
                        .load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .transform(new BlurTransform(this, 25, 5))
                        .into(profileBackground);
            }
        } else {
            Picasso.with(this)
                    .load(R.drawable.photo_default)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(new CircleTransform())
                    .into(profilePhoto);
        }
    }

    @SuppressLint({"SetTextI18n"})
    public void setupFooter() {
        queryToggle = (SwitchCompat) footerView.findViewByIdOrNull(R.id.footer_query);
        queryToggle.setChecked(settings.isQueryBlocked());

        // Each switch writes its state through AlertStorage under its own key and shows a notice
        // confirming the new state.
        queryToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                AlertStorage storage = new AlertStorage();
                storage.put(ChatActivity.this,
                        ChatActivity.this.getResources().getString(R.string.key_query), isChecked);

                if (isChecked) {
                    new ChatNotice(ChatActivity.this,
                            "Has BLOQUEADO los mensajes privados. Solo podrás recibir privados de tus usuarios favoritos.",
                            R.drawable.a_warning).show();
                } else {
                    new ChatNotice(ChatActivity.this, "Has DESBLOQUEADO los mensajes privados.",
                            R.drawable.a_ok).show();
                }
            }
        });

        notificationToggle = (SwitchCompat) footerView.findViewByIdOrNull(R.id.footer_notification);
        notificationToggle.setChecked(settings.isNotification());

        notificationToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        AlertStorage storage = new AlertStorage();
                        storage.put(ChatActivity.this,
                                ChatActivity.this.getResources().getString(R.string.key_notification),
                                isChecked);

                        if (isChecked) {
                            new ChatNotice(ChatActivity.this, "Has ACTIVADO las notificaciones.", R.drawable.a_ok)
                                    .show();
                        } else {
                            new ChatNotice(ChatActivity.this, "Has DESACTIVADO las notificaciones.",
                                    R.drawable.a_warning).show();
                        }
                    }
                });

        int fontSize = settings.getFontSize();

        fontSizeBar = (SeekBar) footerView.findViewByIdOrNull(R.id.footer_fontsize);
        fontSizeBar.setProgress(fontSize);
        fontSizeText = (TextView) footerView.findViewByIdOrNull(R.id.footer_fontsize_text);
        fontSizeText.setText("Tamaño de fuente: "+fontSize);

        // Every progress change, including ones set from code, is written to storage and shown in
        // the label; the input size is applied only when dragging stops.
        fontSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                fontSizeText.setText("Tamaño de fuente: "+progress);
                AlertStorage storage = new AlertStorage();
                storage.put(ChatActivity.this, ChatActivity.this.getString(R.string.key_font_size), progress);
            }

            public void onStartTrackingTouch(SeekBar bar) {

            }

            // Reads the size back from settings, so the input size follows what the progress
            // listener stored, again at 90%.
            public void onStopTrackingTouch(SeekBar seekBar) {
                inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (float) (settings.getFontSize() * 0.9));
            }
        });

        RelativeLayout ratingsContent = (RelativeLayout) footerView
                .findViewByIdOrNull(R.id.ratingcontent);
        // The rating panel is hidden once the ratings flag is set; a tap stores that flag, and the
        // panel disappears the next time the footer is set up.
        ratingsContent.setVisibility(settings.isRatings() ? View.GONE : View.VISIBLE);

        ImageView rating = (ImageView) footerView.findViewByIdOrNull(R.id.rating);
        // Opens the store link from the google_play string resource with ACTION_VIEW, then records
        // that the user has rated.
        rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent google = new Intent(Intent.ACTION_VIEW);
                google.setData(Uri.parse(getResources().getString(R.string.google_play)));
                startActivity(google);

                AlertStorage storage = new AlertStorage();
                storage.put(ChatActivity.this, getString(R.string.key_ratings), true);
            }
        });
    }

    @SuppressLint({"SetTextI18n","InflateParams"})
    public void reconnectWithDelay() {
        dismissDialogs();

        View layout = LayoutInflater.from(this).inflate(R.layout.layout_dialog_progress, null);
        TextView txt = (TextView) layout.findViewById(R.id.message);
        txt.setText("Reconectando... Espere por favor");

        reconnectDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setCancelable(false).setView(layout).create();
        reconnectDialog.show();

        // The connection is marked unwanted and idle before quit is sent, so the quit is treated
        // as a deliberate disconnect.
        chatsi.setConnectionWanted(false);
        chatsi.setConnectionState(0);

        if (serviceBinder != null) {
            serviceBinder.getConnection().getIrc().quit();
        }

        // After 3000 ms it sets state 1, marks the connection wanted again and connects, then
        // closes the progress dialog if it is still showing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                chatsi.setConnectionState(1);
                chatsi.setConnectionWanted(true);
                serviceBinder.connect();

                if (reconnectDialog != null && reconnectDialog.isShowing()) {
                    reconnectDialog.dismiss();
                }
            }
        }, 3000);
    }
}
