package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import chat.colombia.R;
import chat.colombia.prefs.ChannelStore;

import org.junit.Test;

import java.util.Arrays;

public class ChatSendingTest extends ChatTestBase {

    @Test
    public void linesAndCommandsReachTheChannelAndThePrivatePage() throws Exception {
        Peer ana = peer("p2ana", "#p2sala");
        start("p2yo", true);
        join("#p2sala");
        assertEquals(Arrays.asList("p2sala"), new ChannelStore().loadChannels(activity));

        send("hola sala");
        send("/me saluda");
        send("/notice p2ana aviso");
        waitFor(() -> ana.got.size() == 3);
        assertEquals(Arrays.asList("#p2sala p2yo: hola sala", "* p2yo saluda", "-p2yo- aviso"), ana.got);
        assertTrue(shows("#p2sala", "p2yo  hola sala"));
        assertTrue(shows("#p2sala", "p2yo saluda"));
        assertTrue(shows("#p2sala", "p2ana - aviso"));
        assertEquals("", ((EditText) activity.findViewById(R.id.input)).getText().toString());

        send("/query p2ana");
        assertEquals(pages().indexOf("p2ana"), pager().getCurrentItem());
        send("en privado");
        waitFor(() -> ana.got.size() == 4);
        assertEquals("p2yo: en privado", ana.got.get(3));

        send("/whois p2ana");
        AlertDialog command = (AlertDialog) dialog();
        ((EditText) command.findViewById(R.id.comando)).setText("/msg p2ana :por comando");
        command.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ana.got.size() == 5);
        assertEquals("p2yo: por comando", ana.got.get(4));

        send("/clear");
        assertEquals(0, pages().getMessageAdapter("p2ana").getCount());
        send("/enable");
        assertTrue(chatsi.isFlagged());
        send("/nick");
        assertNotNull(dialog().findViewById(R.id.nicktext));
    }

    @Test
    public void longLinesManyDigitsAndNoConnectionGiveTheirNotices() throws Exception {
        Peer ana = peer("p2bea", "#p2otra");
        start("p2tu", true);
        join("#p2otra");

        char[] tooLong = new char[201];
        Arrays.fill(tooLong, 'a');
        send(new String(tooLong));
        assertTrue(notice().contains("no puedes enviar más de 200 caracteres"));
        send("llama al 300 1234 567");
        assertEquals("No puedes enviar más de 8 números por mensaje.\n", notice());

        send("/query p2bea");
        send("300 1234 567");
        waitFor(() -> ana.got.size() == 1);
        assertEquals("p2tu: 300 1234 567", ana.got.get(0));

        pager().setCurrentItem(0);
        send("al status");
        assertTrue(shows("status", activity.getString(R.string.send_error_server)));

        chatsi.setConnectionState(0);
        send("sin conexión");
        assertTrue(shows("status", activity.getString(R.string.send_error_disconnected)));
        assertFalse(ana.got.size() > 1);
    }
}
