package chat.colombia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import chat.colombia.message.ChatMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatLineFormattingTest {

    private static String where(Spanned s, Object span) {
        return s.getSpanStart(span) + "-" + s.getSpanEnd(span);
    }

    @Test
    public void boldUnderlineItalicAndResetBecomeSpans() {
        Spanned s = MessageFormatter.format("a\u0002b\u0002c \u001Fde\u001Df\u000Fg");
        assertEquals("abc defg", s.toString());
        StyleSpan[] styles = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(2, styles.length);
        for (StyleSpan span : styles) {
            if (span.getStyle() == Typeface.BOLD)
                assertEquals("1-2", where(s, span));
            else
                assertEquals("6-7", where(s, span));
        }
        UnderlineSpan[] under = s.getSpans(0, s.length(), UnderlineSpan.class);
        assertEquals(1, under.length);
        assertEquals("4-7", where(s, under[0]));
    }

    @Test
    public void colourWithBackgroundLastsUntilBareColourCode() {
        Spanned s = MessageFormatter.format("x\u00034,12rojo\u0003 y \u00033verde");
        assertEquals("xrojo y verde", s.toString());
        ForegroundColorSpan[] fg = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        assertEquals(2, fg.length);
        ForegroundColorSpan red = fg[0].getForegroundColor() == 0xFFFF0000 ? fg[0] : fg[1];
        ForegroundColorSpan green = red == fg[0] ? fg[1] : fg[0];
        assertEquals("1-5", where(s, red));
        assertEquals(0xFF009300, green.getForegroundColor());
        assertEquals("8-13", where(s, green));
        BackgroundColorSpan[] bg = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        assertEquals(1, bg.length);
        assertEquals(0xFF0000FC, bg[0].getBackgroundColor());
        assertEquals("1-5", where(s, bg[0]));
    }

    @Test
    public void malformedColourCodesKeepTheirText() {
        // No foreground: the comma and digits are text.
        Spanned s = MessageFormatter.format("\u0003,5a");
        assertEquals(",5a", s.toString());
        assertEquals(0, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
        // Comma without background digits stays; only two digits are read.
        s = MessageFormatter.format("\u00033,b \u0003123");
        assertEquals(",b 3", s.toString());
        assertEquals(2, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
        assertEquals(0, s.getSpans(0, s.length(), BackgroundColorSpan.class).length);
        // Numbers outside the palette are dropped without a colour.
        s = MessageFormatter.format("\u000399,99z\u0002");
        assertEquals("z", s.toString());
        assertEquals(0, s.getSpans(0, s.length(), Object.class).length);
    }

    @Test
    public void emoticonCodesBecomeImagesThatFormattingKeeps() {
        Context ctx = RuntimeEnvironment.getApplication();
        Spanned s = TextConverter.convert("hola :) :'( 8", ctx);
        assertEquals("hola :) :'( 8", s.toString());
        IconSpan[] icons = s.getSpans(0, s.length(), IconSpan.class);
        assertEquals(2, icons.length);
        assertTrue(where(s, icons[0]).equals("5-7") ^ where(s, icons[1]).equals("5-7"));
        assertTrue(where(s, icons[0]).equals("8-11") ^ where(s, icons[1]).equals("8-11"));

        s = MessageFormatter.format(TextConverter.convert("\u0002:D\u0002 <3", ctx));
        assertEquals(":D <3", s.toString());
        icons = s.getSpans(0, s.length(), IconSpan.class);
        assertEquals(2, icons.length);
        assertEquals(1, s.getSpans(0, 2, StyleSpan.class).length);
        assertEquals(0, TextConverter.convert("sin caritas", ctx).getSpans(0, 11, IconSpan.class).length);
    }

    @Test
    public void aShownLineCanBeSerializedAndShownAgain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatMessage line = new ChatMessage("hola", "ana");
        line.buildText(ctx);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(line);
        ChatMessage copy = (ChatMessage) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("ana  hola", copy.buildText(ctx).toString());
    }
}
