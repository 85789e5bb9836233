package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.message.ChatMessage;
import chat.colombia.prefs.ChannelStore;
import chat.colombia.ui.IconSpan;
import chat.colombia.ui.RoundedBackgroundSpan;

import org.junit.Test;

import java.util.Arrays;

public class ChatPagesSendingTest extends ChatTestBase {

    private Spanned last(String window) {
        MessageAdapter adapter = pages().getMessageAdapter(window);
        TextView row = (TextView) adapter.getView(adapter.getCount() - 1, null, page(window));
        assertEquals(16 * 0.8f * activity.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);
        assertEquals(Color.parseColor("#414141"), row.getCurrentTextColor());
        return (Spanned) row.getText();
    }

    @Test
    public void eachWindowIsATabbedPageOfStyledLines() throws Exception {
        Peer ana = peer("p1ana", "#p1sala");
        start("p1yo", true);
        join("#p1sala");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("STATUS", tabs.getTabAt(0).getText());
        assertEquals("#P1SALA", tabs.getTabAt(1).getText());
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, last("#p1sala").getSpans(0, 1, IconSpan.class).length);

        ana.sendMessage("#p1sala", "hola :) \u0002fuerte");
        until(() -> shows("#p1sala", "fuerte"));
        Spanned line = last("#p1sala");
        assertEquals("p1ana  hola :) fuerte", line.toString());
        assertEquals(0, line.getSpanStart(line.getSpans(0, 5, RoundedBackgroundSpan.class)[0]));
        assertEquals(1, line.getSpans(12, 14, IconSpan.class).length);
        assertEquals(Typeface.BOLD, line.getSpans(15, 21, StyleSpan.class)[0].getStyle());

        prefs().edit().putBoolean(string(R.string.key_sender_background), false).commit();
        ana.sendMessage("#p1sala", "otra");
        until(() -> shows("#p1sala", "otra"));
        line = last("#p1sala");
        assertEquals(0, line.getSpans(0, 5, RoundedBackgroundSpan.class).length);
        assertEquals(new ChatMessage("", "p1ana").getNameColor(), line.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void linesAndCommandsReachTheChannelAndThePrivatePageOrGiveTheirNotices() throws Exception {
        Peer ana = peer("p2ana", "#p2sala");
        start("p2yo", true);
        join("#p2sala");
        assertEquals(Arrays.asList("p2sala"), new ChannelStore().loadChannels(activity));
        send("hola sala");
        send("/me saluda");
        send("/notice p2ana aviso");
        assertEquals("", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        send("llama al 300 1234 567");
        assertEquals("No puedes enviar más de 8 números por mensaje.\n", notice());
        char[] tooLong = new char[201];
        Arrays.fill(tooLong, 'a');
        send(new String(tooLong));
        assertTrue(notice().contains("no puedes enviar más de 200 caracteres"));
        until(() -> ana.heard("p2yo", "NOTICE p2ana :aviso"));
        assertTrue(ana.heard("p2yo", "PRIVMSG #p2sala :hola sala") && ana.heard("p2yo", "PRIVMSG #p2sala :\u0001ACTION saluda\u0001"));
        assertFalse(ana.heard("p2yo", "PRIVMSG #p2sala :llama al 300 1234 567"));
        assertTrue(String.join("|", lines("#p2sala")).endsWith("p2yo  hola sala|p2yo  saluda|p2ana - aviso"));

        send("/query p2ana");
        assertEquals(pages().indexOf("p2ana"), pager().getCurrentItem());
        send("300 1234 567");
        send("/whois p2ana");
        AlertDialog command = (AlertDialog) dialog();
        ((EditText) command.findViewById(R.id.comando)).setText("/msg p2ana :por comando");
        command.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> ana.heard("p2yo", "PRIVMSG p2ana :por comando"));
        assertTrue(ana.heard("p2yo", "PRIVMSG p2ana :300 1234 567"));

        send("/clear");
        assertEquals(0, pages().getMessageAdapter("p2ana").getCount());
        send("/enable");
        assertTrue(chatsi.isNickServShown());
        send("/nick");
        assertTrue(dialog().findViewById(R.id.nicktext) != null);
        send("/join");
        assertTrue(dialog().findViewById(R.id.comando) != null);
        pager().setCurrentItem(0);
        send("al status");
        assertTrue(shows("status", string(R.string.send_error_server)));
        chatsi.setConnectionState(0);
        send("sin conexión");
        assertTrue(shows("status", string(R.string.send_error_disconnected)));
    }
}
