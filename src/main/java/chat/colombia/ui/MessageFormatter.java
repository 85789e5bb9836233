package chat.colombia.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Turns IRC formatting codes into spans and removes the codes: bold \u0002, italic \u001D and
 * underline \u001F toggle, \u0003 sets the colours (\u0003fg[,bg], two digits at most each; a bare
 * \u0003 ends them) and \u000F ends every style. Spans already on the text are kept.
 */
public class MessageFormatter {

    private static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFF00007F, 0xFF009300, 0xFFFF0000,
            0xFF7F0000, 0xFF9C009C, 0xFFFC7F00, 0xFFFFFF00, 0xFF00FC00, 0xFF009393, 0xFF00FFFF,
            0xFF0000FC, 0xFFFF00FF, 0xFF7F7F7F, 0xFFD2D2D2};

    private static final int BOLD = 0, ITALIC = 1, UNDERLINE = 2, COLOR = 3;

    public static SpannableString format(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Start of each open style (bold, italic, underline, colour), -1 when closed.
        int[] start = {-1, -1, -1, -1};
        int fg = -1, bg = -1;
        int i = 0;

        while (i < sb.length()) {
            char c = sb.charAt(i);
            int len = 1;

            if (c == '\u0002' || c == '\u001D' || c == '\u001F') {
                int style = c == '\u0002' ? BOLD : c == '\u001D' ? ITALIC : UNDERLINE;
                if (start[style] == -1)
                    start[style] = i;
                else
                    close(sb, style, start, i, fg, bg);
            } else if (c == '\u0003') {
                close(sb, COLOR, start, i, fg, bg);
                fg = -1;
                bg = -1;
                int end = digits(sb, i + 1);
                if (end > i + 1) {
                    fg = Integer.parseInt(sb.subSequence(i + 1, end).toString());
                    if (end < sb.length() && sb.charAt(end) == ',' && digits(sb, end + 1) > end + 1) {
                        int bgEnd = digits(sb, end + 1);
                        bg = Integer.parseInt(sb.subSequence(end + 1, bgEnd).toString());
                        end = bgEnd;
                    }
                    start[COLOR] = i;
                }
                len = end - i;
            } else if (c == '\u000F') {
                for (int s = BOLD; s <= COLOR; s++)
                    close(sb, s, start, i, fg, bg);
            } else {
                i++;
                continue;
            }
            sb.delete(i, i + len);
        }

        for (int s = BOLD; s <= COLOR; s++)
            close(sb, s, start, sb.length(), fg, bg);

        return new SpannableString(sb);
    }

    /** End of the run of at most two digits that starts at from. */
    private static int digits(CharSequence s, int from) {
        int end = from;
        while (end < s.length() && end < from + 2 && s.charAt(end) >= '0' && s.charAt(end) <= '9')
            end++;
        return end;
    }

    private static void close(SpannableStringBuilder sb, int style, int[] start, int end, int fg, int bg) {
        int from = start[style];
        start[style] = -1;
        if (from == -1 || from >= end)
            return;

        int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        if (style == BOLD)
            sb.setSpan(new StyleSpan(Typeface.BOLD), from, end, flags);
        else if (style == ITALIC)
            sb.setSpan(new StyleSpan(Typeface.ITALIC), from, end, flags);
        else if (style == UNDERLINE)
            sb.setSpan(new UnderlineSpan(), from, end, flags);
        else {
            // Numbers beyond the 16 standard colours leave that colour unchanged.
            if (fg < COLORS.length)
                sb.setSpan(new ForegroundColorSpan(COLORS[fg]), from, end, flags);
            if (bg != -1 && bg < COLORS.length)
                sb.setSpan(new BackgroundColorSpan(COLORS[bg]), from, end, flags);
        }
    }
}
