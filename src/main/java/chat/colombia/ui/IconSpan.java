/*
 * Replaces the spanned characters with a drawable sized to the paint's font height, from ascent to
 * descent, so the icon lines up with text of any size. The bounds are set again on each draw
 * because the paint can change from line to line.
 */
package chat.colombia.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws a drawable in place of the spanned text, as a square as tall as the line's font.
 */
public class IconSpan extends ReplacementSpan {

    private final Drawable drawable;

    public IconSpan(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        // Copying the font metrics into fm keeps the line height the same as for plain text. fm is
        // null when only the width is asked for.
        if (fm != null) {
            fm.ascent = m.ascent;
            fm.descent = m.descent;
            fm.top = m.top;
            fm.bottom = m.bottom;
        }
        return m.descent - m.ascent;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        // For example, an ascent of -30 and a descent of 8 give a 38 px square.
        int size = m.descent - m.ascent;
        drawable.setBounds(0, 0, size, size);
        canvas.save();
        // y is the baseline; moving up by the ascent puts the top of the square at the top of the
        // text.
        canvas.translate(x, y + m.ascent);
        drawable.draw(canvas);
        canvas.restore();
    }
}
