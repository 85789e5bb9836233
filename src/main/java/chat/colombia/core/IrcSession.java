/*
 * Wraps a PircBot for the chat screen. Messages, actions and notices use the bot's own send
 * methods, while JOIN, PART, LIST, NICK, QUIT and NAMES are built here as raw lines. Only code in
 * the same package can construct it.
 */
package chat.colombia.core;

import org.jibble.pircbot.PircBot;
import org.jibble.pircbot.User;

/**
 * The IRC session the chat screen talks through. Every command goes through the bot's outgoing
 * queue, so commands keep their order and no socket is written from the caller's thread.
 */
public class IrcSession {
    private final PircBot bot;

    IrcSession(PircBot bot) {
        this.bot = bot;
    }

    public String getNick() {
        return bot.getNick();
    }

    public void sendMessage(String target, String text) {
        bot.sendMessage(target, text);
    }

    public void sendAction(String target, String action) {
        // The action text is trimmed, so leading or trailing spaces never reach the target.
        bot.sendAction(target, action.trim());
    }

    public void sendNotice(String target, String notice) {
        bot.sendNotice(target, notice);
    }

    /**
     * A command as typed, "/" first: the rest goes to the server as it is.
     */
    public void sendCommand(String command) {
        // Only one leading slash is removed after trimming: " /join #a " becomes "join #a", while
        // "//x" keeps a slash as "/x".
        sendRaw(command.trim().replaceFirst("^/", ""));
    }

    public void sendRaw(String line) {
        bot.sendRawLineViaQueue(line);
    }

    public void joinChannel(String channel) {
        sendRaw("JOIN " + channel);
    }

    public void partChannel(String channel) {
        sendRaw("PART " + channel);
    }

    /**
     * The nicks in the channel, each with its mode prefix ("@nick", "+nick").
     */
    public String[] getUsers(String channel) {
        User[] users = bot.getUsers(channel);
        String[] names = new String[users.length];

        // The prefix goes before the nick, so an operator bob yields "@bob", and a user with an
        // empty prefix yields the bare nick.
        for (int i = 0; i < users.length; i++)
            names[i] = users[i].getPrefix() + users[i].getNick();

        return names;
    }

    public void listChannels() {
        sendRaw("LIST");
    }

    public void changeNick(String nick) {
        sendRaw("NICK " + nick);
    }

    public void quit() {
        sendRaw("QUIT");
    }

    /**
     * Asks again for the names of every joined channel; the answers refresh getUsers.
     */
    public void requestNames() {
        // One NAMES line goes out per channel the bot lists as joined; with no channels, nothing
        // is sent.
        for (String channel : bot.getChannels())
            sendRaw("NAMES " + channel);
    }
}
