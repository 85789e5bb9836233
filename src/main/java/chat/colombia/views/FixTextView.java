package chat.colombia.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TextView that recovers when measuring throws IndexOutOfBoundsException. It inserts spaces around
 * spans, then removes as many of those spaces as measuring still allows.
 */
public class FixTextView extends AppCompatTextView
{
	private static final String TAG = "FixTextView";
	/**
	 * Contains all spans which could be fit if the leading and/or trailing spaces would be removed.
	 */
	private static class SpanFitResult
	{
		final boolean      fits;
		final List<Object> spacedBefore;
		final List<Object> spacedAfter;

		private SpanFitResult(boolean fits, List<Object> spacedBefore, List<Object> spacedAfter)
		{
			this.fits = fits;
			this.spacedBefore = spacedBefore;
			this.spacedAfter = spacedAfter;
		}

		/**
		 * @return SpanFitResult that does not fit, with both span lists set to <code>null</code>.
		 */
		static SpanFitResult unfitted()
		{
			return new SpanFitResult(false, null, null);
		}

		/**
		 * @param spacedBefore
		 * @param spacedAfter
		 * @return in contrast to {@link #unfitted()} all data is set to the given args.
		 */
		static SpanFitResult fitted(List<Object> spacedBefore, List<Object> spacedAfter)
		{
			return new SpanFitResult(true, spacedBefore, spacedAfter);
		}
	}

	public FixTextView(Context context)
	{
		super(context);
	}

	public FixTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FixTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * @see #onMeasure(int, int)
	 */
	private void measureWithSpans(int widthMeasureSpec, int heightMeasureSpec)
	{
		final CharSequence text = getText();
		if (text instanceof Spanned)
			measureBuilder(new SpannableStringBuilder(text), widthMeasureSpec, heightMeasureSpec);
		else
			measurePlain(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @param builder
	 * @param result            the result provided by {@link #findFittingSpans}.
	 */
	@SuppressLint("WrongCall")
	private void removeSpansUntilFit(int widthMeasureSpec, int heightMeasureSpec, SpannableStringBuilder builder, SpanFitResult result)
	{
		// Each removal is kept only if the text still measures; otherwise the space is put back.
		// Positions are read from the span each time because earlier deletions shift the text.
		for (Iterator<Object> it = result.spacedAfter.iterator(); it.hasNext(); )
		{
			final Object span = it.next();
			final int end = builder.getSpanEnd(span);
			// delete the space after the span.
			builder.delete(end, end + 1);
			try
			{
				measureSequence(builder, widthMeasureSpec, heightMeasureSpec);
			}
			catch (IndexOutOfBoundsException ioobeSpacedAfter)
			{
				// measurement failed -> the span does not fit at this place.
				// add after span again and try next span.
				builder.insert(end, " ");
			}
		}
		// Only the outcome of the last span tried counts. When that one failed, the view is
		// measured again here; after a success, the last measureSequence call has already set the
		// text and the measured size.
		boolean noRemovalBefore = true;
		for (Iterator<Object> it = result.spacedBefore.iterator(); it.hasNext(); )
		{
			final Object span = it.next();
			final int start = builder.getSpanStart(span);
			// delete before span.
			builder.delete(start - 1, start);
			try
			{
				measureSequence(builder, widthMeasureSpec, heightMeasureSpec);
				noRemovalBefore = false;
			}
			catch (IndexOutOfBoundsException ioobeSpacedBefore)
			{
				// measurement failed -> the span does not fit at this place.
				// add before span again and try next span.
				builder.insert(start - 1, " ");
				noRemovalBefore = true;
			}
		}
		if (noRemovalBefore)
		{
			// the last removal did not fit, so measure the text as it is now.
			setText(builder);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void measureBuilder(SpannableStringBuilder ssb, int widthMeasureSpec, int heightMeasureSpec)
	{
		final SpanFitResult result = findFittingSpans(ssb, widthMeasureSpec, heightMeasureSpec);
		// When no amount of spacing let the text measure, the text is measured without any spans.
		if (result.fits)
			removeSpansUntilFit(widthMeasureSpec, heightMeasureSpec, ssb, result);
		else
			measurePlain(widthMeasureSpec, heightMeasureSpec);
	}

	@SuppressLint("WrongCall")
	private void measureSequence(CharSequence sequence, int widthMeasureSpec, int heightMeasureSpec)
	{
		// setText replaces the displayed text, so the spaces from each attempt show in the view.
		setText(sequence);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * @param sequence
	 * @param atIndex  the index in the given sequence which is tested.
	 * @return <code>true</code> if the index is outside the sequence or the char at the index is not a space.
	 */
	private boolean isBoundary(CharSequence sequence, int atIndex)
	{
		return atIndex < 0 || atIndex >= sequence.length() || sequence.charAt(atIndex) != ' ';
	}

	/**
	 * @param ssb
	 * @param widthMeasureSpec
	 * @param heightMeasureSpec
	 * @return a fitted result as soon as the text can be measured, otherwise an unfitted one.
	 */
	private SpanFitResult findFittingSpans(SpannableStringBuilder ssb, int widthMeasureSpec, int
			heightMeasureSpec)
	{
		// Spans are taken in getSpans order, and measuring is retried after each one is spaced.
		// Spans after the first one that fits get no spaces.
		final Object[] allSpans = ssb.getSpans(0, ssb.length(), Object.class);
		final List<Object> spacedBefore = new ArrayList<>(allSpans.length);
		final List<Object> spacedAfter = new ArrayList<>(allSpans.length);

		// insert spaces around each span until the text can be measured.
		for (Object span : allSpans)
		{
			final int placeholderLeftIndex = ssb.getSpanStart(span);
			// A space is added only where the neighbouring char is not already one. The start of
			// the text counts as a boundary, so a span at index 0 still gets a leading space.
			if (isBoundary(ssb, placeholderLeftIndex - 1))
			{
				// separate the span from the preceding text.
				ssb.insert(placeholderLeftIndex, " ");
				spacedBefore.add(span);
			}
			// Read after the leading insertion, so the index matches the current text.
			final int placeholderRightIndex = ssb.getSpanEnd(span);
			if (isBoundary(ssb, placeholderRightIndex))
			{
				// separate the span from the following text.
				ssb.insert(placeholderRightIndex, " ");
				spacedAfter.add(span);
			}
			try
			{
				measureSequence(ssb, widthMeasureSpec, heightMeasureSpec);
				return SpanFitResult.fitted(spacedBefore, spacedAfter);
			}
			catch (IndexOutOfBoundsException ioobe)
			{
				// try next span.
			}
		}
		return SpanFitResult.unfitted();
	}

	private void measurePlain(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Converting to a plain String drops every span.
		measureSequence(getText().toString(), widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The normal measure runs first. The span workaround runs only on
		// IndexOutOfBoundsException.
		try
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		catch (IndexOutOfBoundsException ioobe)
		{
			measureWithSpans(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
