/*
 * Holds app-wide chat state in one object: the open windows keyed by lowercase name, the selected
 * window, connection flags, and profile and login data, all reached through getInstance. Both the
 * constructor and reset leave exactly one window, an InfoQueue named "status", and make it the
 * current window. As the Application subclass, it installs MultiDex in attachBaseContext, ahead of
 * onCreate, and starts the Mobile Ads SDK in onCreate.
 */
package chat.colombia;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import chat.colombia.message.MessageQueue;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Chatsi extends Application {
    /**
     * Set lazily by getInstance the first time it finds this null; nothing else in this class
     * assigns it.
     */
    public static Chatsi instance = null;

    /**
     * Keys are lowercased window names, so "Sala" and "sala" share one entry; the LinkedHashMap
     * keeps windows in first-insertion order, and getWindows returns them in that order.
     */
    private final LinkedHashMap<String, MessageQueue> windows;
    private ArrayList<String> loginCommands;
    /**
     * isDisconnected treats 0 as disconnected and isConnected treats 2 as connected; any other
     * value makes both return false.
     */
    private int connectionState;
    private String currentWindow;
    private boolean chatShown;
    private boolean connectionWanted;
    private boolean nickServShown;
    private String server;
    private String profileName;
    private String profileStatus;
    private String profileExtra;
    private String username;
    private int port;

    public static Chatsi getInstance(){
        return instance == null ? (instance = new Chatsi()) : instance;
    }

    public Chatsi(){
        this.windows = new LinkedHashMap<>();
        this.connectionState = 0;
        this.currentWindow = "";
        this.chatShown = false;
        this.connectionWanted = false;
        this.nickServShown = false;

        // The status window is always created, so lookups of "status" succeed right after
        // construction.
        this.windows.put("status", new MessageQueue.InfoQueue("status"));
        this.currentWindow = "status";
    }

    public int getConnectionState(){
        return this.connectionState;
    }

    public void setConnectionState(int state){
        this.connectionState = state;
    }

    public boolean isDisconnected(){
        return this.connectionState == 0;
    }

    public boolean isConnected(){
        return this.connectionState == 2;
    }

    public String getServer(){
        return "relay.example";
    }

    public boolean isChatShown(){
        return this.chatShown;
    }

    public boolean isConnectionWanted(){
        return this.connectionWanted;
    }

    public boolean isNickServShown() {
        return this.nickServShown;
    }

    public String getProfileName(){
        return this.profileName;
    }

    public String getProfileStatus(){
        return this.profileStatus;
    }

    public String getProfileExtra(){
        return this.profileExtra;
    }

    public ArrayList<String> getLoginCommands() { return this.loginCommands; }

    public String getUsername(){
        return this.username;
    }

    public int getPort(){
        return this.port;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public void setProfileName(String profileName){
        this.profileName = profileName;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public void setProfileExtra(String profileExtra) {
        this.profileExtra = profileExtra;
    }

    // The port is fixed; the argument is ignored.
    public void setPort(int port){
        this.port = 9855;
    }

    // The server is fixed; the argument is ignored.
    public void setServer(String server){
        this.server = "relay.example";
    }

    public void setChatShown(boolean chatShown){
        this.chatShown = chatShown;
    }

    public void setConnectionWanted(boolean connectionWanted){
        this.connectionWanted = connectionWanted;
    }

    public void setNickServShown(boolean nickServShown) {
        this.nickServShown = nickServShown;
    }

    public void setLoginCommands(ArrayList<String> commands){
        this.loginCommands = commands;
    }

    public MessageQueue getWindow(String name){
        // The name is lowercased to match addWindow's keys. A name with no window gives null, and
        // a null name throws NullPointerException.
        return this.windows.get(name.toLowerCase());
    }

    public void removeWindow(String name){ this.windows.remove(name.toLowerCase()); }

    public void addWindow(MessageQueue window){
        // If a window with the same lowercase name already exists, it is replaced, but the entry
        // keeps its original place in the order.
        this.windows.put(window.getName().toLowerCase(), window);
    }

    public ArrayList<MessageQueue> getWindows(){
        // Returns a new list, so callers can iterate or change it without touching the map; the
        // queues inside are the same objects.
        return new ArrayList<>(windows.values());
    }

    public int getWindowCount(){ return this.windows.size(); }

    public String getCurrentWindow(){
        return this.currentWindow;
    }

    public void setCurrentWindow(String windowName){
        // Stored as given: it is neither lowercased nor checked against the window map.
        this.currentWindow = windowName;
    }

    public void reset(){
        // Clearing drops every queue, including the old status window, before a fresh status
        // window is put back.
        this.windows.clear();

        this.windows.put("status", new MessageQueue.InfoQueue("status"));
        this.currentWindow = "status";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The ad app id is read from the ad_mob_app string resource.
        MobileAds.initialize(this, getResources().getString(R.string.ad_mob_app));
    }
}
