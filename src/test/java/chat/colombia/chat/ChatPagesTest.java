package chat.colombia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.adapters.MessageAdapter;
import chat.colombia.message.ChatMessage;
import chat.colombia.ui.IconSpan;
import chat.colombia.ui.RoundedBackgroundSpan;

import org.junit.Test;

public class ChatPagesTest extends ChatTestBase {

    private Spanned shown(MessageAdapter adapter, int position) {
        TextView row = (TextView) adapter.getView(position, null, page("#p1sala"));
        assertEquals(16 * 0.8f * app.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01f);
        assertEquals(Color.parseColor("#414141"), row.getCurrentTextColor());
        return (Spanned) row.getText();
    }

    @Test
    public void eachWindowIsAPageWhoseLinesShowSenderIconsEmoticonsAndFormatting() throws Exception {
        Peer ana = peer("p1ana", "#p1sala");
        start("p1yo", true);
        join("#p1sala");

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("STATUS", tabs.getTabAt(0).getText());
        assertEquals("#P1SALA", tabs.getTabAt(1).getText());
        assertEquals(1, pager().getCurrentItem());

        MessageAdapter adapter = pages().getMessageAdapter("#p1sala");
        Spanned joined = shown(adapter, 0);
        assertTrue(joined.toString().contains("Has entrado a la sala #p1sala"));
        assertEquals(1, joined.getSpans(0, 1, IconSpan.class).length);

        ana.sendMessage("#p1sala", "hola :) \u0002fuerte");
        waitFor(() -> shows("#p1sala", "fuerte"));
        Spanned line = shown(adapter, adapter.getCount() - 1);
        assertEquals("p1ana  hola :) fuerte", line.toString());
        int color = new ChatMessage("", "p1ana").getNameColor();
        RoundedBackgroundSpan[] label = line.getSpans(0, 5, RoundedBackgroundSpan.class);
        assertEquals(1, label.length);
        assertEquals(0, line.getSpanStart(label[0]));
        assertEquals(1, line.getSpans(12, 14, IconSpan.class).length);
        StyleSpan bold = line.getSpans(15, 21, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());

        pref(R.string.key_sender_background, false);
        ana.sendMessage("#p1sala", "otra");
        waitFor(() -> shows("#p1sala", "otra"));
        line = shown(adapter, adapter.getCount() - 1);
        assertEquals(0, line.getSpans(0, 5, RoundedBackgroundSpan.class).length);
        assertEquals(color, line.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
