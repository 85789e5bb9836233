/*
 * Replaces the spanned text with a label: a rounded rectangle in backgroundColor that fills the
 * line's height, with the text drawn over it in textColor. The radius also serves as horizontal
 * padding on each side of the text.
 */
package chat.colombia.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text in the foreground colour on a rounded label of the background colour.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final int radius;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, int radius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.radius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width is the text plus the radius on each side; for example, text 40.6 px wide with
        // radius 6 gives 41 + 12 = 53.
        return Math.round(paint.measureText(text, start, end)) + 2 * radius;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // after drawing.
        int color = paint.getColor();
        // top and bottom are the line's bounds, so the label fills the whole line height.
        RectF rect = new RectF(x, top, x + getSize(paint, text, start, end, null), bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + radius, y, paint);
        paint.setColor(color);
    }
}
