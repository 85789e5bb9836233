/*
 * Draws one tour step as a full-window overlay: a translucent dark layer with a rounded hole over
 * the target, a ring around the hole, and a vertical panel holding a title, a text and a button.
 * ShowcaseBuilder creates the view and adds it to the activity's decor view. After that the same
 * instance is pointed at each new step through setShowcase and setShowcaseOffset. markedArea is
 * recomputed from the target's window bounds on every layout and every draw, so the panel's
 * placement and the hole always agree.
 */
package chat.colombia.showcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.colombia.R;

/**
 * A guided tour screen laid over the whole activity: a dimmed layer with the target cut out and
 * ringed, a title, a text and a button whose clicks go to the tour's listener. The same overlay
 * is reconfigured for each step and removed by hide().
 */
public class ShowcaseSequence extends FrameLayout
{
	private final Activity activity;
	private final LinearLayout panel;
	private final TextView title;
	private final TextView text;
	private final Button button;
	private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float density;
	/**
	 * Never null, because setTarget replaces null with NONE; markedArea can therefore call
	 * getBounds without a check.
	 */
	private ShowcaseTargets target = ShowcaseTargets.NONE;
	private boolean blocksTouches;
	/**
	 * Pixel offsets added to the target bounds; both go back to zero whenever the target changes.
	 */
	private int offsetX;
	private int offsetY;

	private ShowcaseSequence(Activity activity)
	{
		super(activity);
		this.activity = activity;
		density = activity.getResources().getDisplayMetrics().density;
		// Turns off the ViewGroup default that marks the view as not drawing itself, because the
		// dim layer and the ring are painted by this view.
		setWillNotDraw(false);

		// Mostly opaque black: an alpha of 0xC8 is 200 of 255.
		dimPaint.setColor(0xC8000000);
		ringPaint.setStyle(Paint.Style.STROKE);
		// Sizes are given in dp and scaled by density; for example, 3 dp is 9 px at density 3.
		ringPaint.setStrokeWidth(3 * density);
		ringPaint.setColor(Color.WHITE);

		int padding = (int) (24 * density);
		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(padding, padding, padding, padding);

		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		panel.addView(title);

		text = new TextView(activity);
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		panel.addView(text);

		button = new Button(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = padding / 2;
		panel.addView(button, params);

		// Only the panel's height follows its content. onLayout overrides the vertical position
		// that FrameLayout would give it.
		addView(panel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setContentTitle(CharSequence value)
	{
		title.setText(value);
	}

	public void setContentText(CharSequence value)
	{
		text.setText(value);
	}

	public void setButtonText(CharSequence value)
	{
		button.setText(value);
	}

	public void setTarget(ShowcaseTargets value)
	{
		// Offsets from the previous step don't carry over. The layout request lets the panel
		// switch halves for the new target, and the invalidate redraws the hole.
		target = value == null ? ShowcaseTargets.NONE : value;
		offsetX = 0;
		offsetY = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Moves the mark to a new target; with animate the new screen fades in.
	 */
	public void setShowcase(ShowcaseTargets value, boolean animate)
	{
		setTarget(value);
		if (animate)
		{
			// Starts fully transparent, so the fade runs from 0 to 1 over 300 ms. The
			// ViewPropertyAnimator starts by itself without a start() call.
			setAlpha(0f);
			animate().alpha(1f).setDuration(300);
		}
	}

	/**
	 * Moves the mark of the current target by the given dp.
	 */
	public void setShowcaseOffset(int x, int y)
	{
		// Converted to pixels once here; for example, x = 10 at density 2.5 gives 25 px. Only a
		// redraw is requested, so the panel stays in its half until the next layout. setShowcase
		// resets the offsets, so call this after it.
		offsetX = (int) (x * density);
		offsetY = (int) (y * density);
		invalidate();
	}

	/**
	 * When true, touches outside the button stop at the overlay; otherwise they reach the
	 * activity below.
	 */
	public void setBlocksTouches(boolean value)
	{
		blocksTouches = value;
	}

	/**
	 * Applies a text appearance style resource to the title and the text; a value of 0 or less
	 * keeps the default look.
	 */
	public void setStyle(int style)
	{
		if (style > 0)
		{
			TextViewCompat.setTextAppearance(title, style);
			TextViewCompat.setTextAppearance(text, style);
		}
	}

	public void hide()
	{
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null)
		{
			parent.removeView(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true consumes the touch here. The button is a child and sees its touches
		// first, so it works in both modes.
		return blocksTouches;
	}

	/**
	 * The target's bounds in this view's coordinates, with a margin, or null when none.
	 */
	private RectF markedArea()
	{
		Rect bounds = target.getBounds(activity);
		if (bounds == null)
		{
			return null;
		}
		int[] location = new int[2];
		// Target bounds are in window coordinates. Subtracting this view's own position in the
		// window turns them into local coordinates.
		getLocationInWindow(location);
		RectF area = new RectF(bounds);
		area.offset(offsetX - location[0], offsetY - location[1]);
		// A negative inset grows the rectangle by 8 dp on every side; for example, a 48×48 px icon
		// at density 2 becomes 80×80 px.
		area.inset(-8 * density, -8 * density);
		return area;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The texts go to the half of the screen that the mark leaves free.
		RectF area = markedArea();
		// The measured height is valid here because FrameLayout measured the panel before laying
		// it out.
		int height = panel.getMeasuredHeight();
		int y;
		if (area == null)
		{
			// With no target, the panel is centred vertically.
			y = (getHeight() - height) / 2;
		}
		else
		{
			// For example, in a view 1000 px tall with the mark centred at y 300, the panel sits
			// at the bottom edge, starting at 1000 minus its height.
			y = area.centerY() < getHeight() / 2f ? getHeight() - height : 0;
		}
		panel.layout(0, y, getWidth(), y + height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		path.reset();
		// With even-odd fill, the area inside both shapes is left unpainted, which cuts the hole
		// out of the full-screen rectangle.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		RectF area = markedArea();
		float radius = 12 * density;
		if (area != null)
		{
			path.addRoundRect(area, radius, radius, Path.Direction.CW);
		}
		canvas.drawPath(path, dimPaint);
		if (area != null)
		{
			canvas.drawRoundRect(area, radius, radius, ringPaint);
		}
		// Children are drawn last, so the panel appears above the dim layer.
		super.dispatchDraw(canvas);
	}

	/**
	 * Builds the first screen of a tour and lays it over the activity.
	 */
	public static class ShowcaseBuilder
	{
		private final ShowcaseSequence sequence;

		public ShowcaseBuilder(Activity activity)
		{
			// The view exists from this point but is not shown until build adds it to the window.
			sequence = new ShowcaseSequence(activity);
		}

		public ShowcaseBuilder setTarget(ShowcaseTargets target)
		{
			sequence.setTarget(target);
			return this;
		}

		public ShowcaseBuilder setContentTitle(CharSequence title)
		{
			sequence.setContentTitle(title);
			return this;
		}

		public ShowcaseBuilder setContentText(CharSequence text)
		{
			sequence.setContentText(text);
			return this;
		}

		/**
		 * Rings the mark and tints the button with the theme's accent colour.
		 */
		public ShowcaseBuilder applyStyle()
		{
			TypedValue value = new TypedValue();
			// Passing true follows attribute references. When the theme doesn't define the accent,
			// the white ring and the button's default text colour stay.
			if (sequence.activity.getTheme().resolveAttribute(R.attr.colorAccent, value, true))
			{
				sequence.ringPaint.setColor(value.data);
				sequence.button.setTextColor(value.data);
			}
			return this;
		}

		/**
		 * The default button label; touches reach the activity until a step blocks them.
		 */
		public ShowcaseBuilder applyDefaults()
		{
			sequence.setButtonText("Aceptar");
			sequence.setBlocksTouches(false);
			return this;
		}

		public ShowcaseBuilder setOnClickListener(final View.OnClickListener listener)
		{
			sequence.button.setOnClickListener(listener);
			return this;
		}

		public ShowcaseSequence build()
		{
			// Added to the decor view rather than the content view, so the overlay also covers the
			// toolbar and the rest of the window's view tree.
			ViewGroup decor = (ViewGroup) sequence.activity.getWindow().getDecorView();
			decor.addView(sequence, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return sequence;
		}
	}
}
