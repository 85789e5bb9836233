/*
 * Reports the view's rectangle in window coordinates, its window location plus its size, read on
 * each call so it reflects the latest layout. A view that has not been laid out yet gives a
 * zero-sized rectangle.
 */
package chat.colombia.showcase;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Marks one view of the activity. A null view marks nothing.
 */
public class ViewTarget implements ShowcaseTargets
{
	private final View view;

	public ViewTarget(View view)
	{
		this.view = view;
	}

	@Override
	public Rect getBounds(Activity activity)
	{
		if (view == null)
		{
			return null;
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
}
