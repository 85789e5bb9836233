/*
 * Draws a text, by default one letter, centred on a filled circle that fits the largest square
 * centred in the view. init reads the text, both colors and the size from the RoundedLetterView
 * attributes into a text paint and a fill paint. onMeasure fixes the circle's diameter, which
 * onDraw then uses to place the circle and the text. The setters change a field and the paint
 * built from it.
 */
package chat.colombia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import chat.colombia.R;

public class RoundedLetterView extends View {

	private static int DEFAULT_TEXT_COLOR = Color.WHITE;
	private static int DEFAULT_BACKGROUND_COLOR = Color.CYAN;
	/**
	 * Goes straight to setTextSize, so it is in pixels; getDimension returns attribute values
	 * already converted to pixels.
	 */
	private static float DEFAULT_TITLE_SIZE = 14;
	private static String DEFAULT_TITLE_TEXT = "A";
	private TextPaint textPaint;
	private Paint backgroundPaint;
	private int textColor = DEFAULT_TEXT_COLOR;
	private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
	private RectF circleBounds;
	private String titleText = DEFAULT_TITLE_TEXT;
	private float titleSize = DEFAULT_TITLE_SIZE;
	/**
	 * Set in onMeasure to the smaller measured side; onDraw relies on a measure pass having run
	 * first.
	 */
	private int diameter;

	public RoundedLetterView(Context context) {
		super(context);
		init(null, 0);
	}

	public RoundedLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public RoundedLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void updateTextSize() {
		textPaint.setTextSize(titleSize);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.RoundedLetterView, defStyle, 0);

		// Checking hasValue keeps the default text when the attribute is absent.
		if (a.hasValue(R.styleable.RoundedLetterView_letterTitleText)) {
			titleText = a.getString(R.styleable.RoundedLetterView_letterTitleText);
		}

		textColor = a.getColor(
				R.styleable.RoundedLetterView_letterTextColor,
				DEFAULT_TEXT_COLOR);

		backgroundColor = a.getColor(
				R.styleable.RoundedLetterView_letterBackgroundColor,
				DEFAULT_BACKGROUND_COLOR);


		titleSize = a.getDimension(
				R.styleable.RoundedLetterView_letterTitleSize,
				DEFAULT_TITLE_SIZE);

		a.recycle();

		// Set up a default TextPaint object
		textPaint = new TextPaint();
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setLinearText(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(titleSize);

		// Set up a default Paint object
		backgroundPaint = new Paint();
		backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);
		circleBounds = new RectF();
	}

	private void updateBackgroundPaint() {
		backgroundPaint.setColor(backgroundColor);
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public float getTitleSize() {
		return titleSize;
	}

	public String getTitleText() {
		return titleText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		circleBounds.set(0, 0, diameter, diameter);
		// Example: a 100 x 60 view gives diameter 60, and the offset moves the circle (100 - 60) /
		// 2 = 20 px right and 0 down, centring it; integer division drops a half pixel on odd
		// differences.
		circleBounds.offset((getWidth() - diameter) / 2, (getHeight() - diameter) / 2);
		float x = circleBounds.centerX();
		// ascent is negative and descent positive, so subtracting their half-sum lowers the
		// baseline by half the glyph height: with ascent -20 and descent 6 the baseline sits 7 px
		// below the centre.
		float y = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;

		canvas.drawOval(circleBounds, backgroundPaint);
		canvas.drawText(titleText, (int) x, (int) y, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size this call measures is overwritten by setMeasuredDimension below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int defaultSize = 24;
		// With 24 px as the wanted size, an EXACTLY spec keeps its size, AT_MOST gives the smaller
		// of 24 and the limit, and UNSPECIFIED gives 24.
		final int widthSize = resolveSize(defaultSize, widthMeasureSpec);
		final int heightSize = resolveSize(defaultSize, heightMeasureSpec);
		diameter = Math.min(widthSize, heightSize);
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		updateBackgroundPaint();
	}

	public void setTitleSize(float titleSize) {
		this.titleSize = titleSize;
		updateTextSize();
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		// Schedules onDraw so the new text shows.
		invalidate();
	}

}
