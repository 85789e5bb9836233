/*
 * Defines the mark of a tour step as a function from the activity to a rectangle in window
 * coordinates. It is computed fresh on each call, so it follows layout changes. ShowcaseSequence
 * treats a null result as no hole and a centred panel. MENU searches the decor view for a toolbar
 * menu and passes its last child to ViewTarget for its bounds.
 */
package chat.colombia.showcase;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;

/**
 * What a showcase marks: its bounds in window coordinates, or null when nothing is marked.
 * NONE marks nothing; MENU marks the overflow menu button of the activity's toolbar.
 */
public interface ShowcaseTargets
{
	ShowcaseTargets NONE = new ShowcaseTargets()
	{
		@Override
		public Rect getBounds(Activity activity)
		{
			return null;
		}
	};

	ShowcaseTargets MENU = new ShowcaseTargets()
	{
		@Override
		public Rect getBounds(Activity activity)
		{
			View decor = activity.getWindow().getDecorView();
			ActionMenuView menu = findMenu(decor);
			if (menu != null && menu.getChildCount() > 0)
			{
				// The last child is taken as the overflow button, since it sits at the end of the
				// menu row.
				return new ViewTarget(menu.getChildAt(menu.getChildCount() - 1)).getBounds(activity);
			}
			// No toolbar menu laid out: the top right corner, where the overflow button sits.
			int size = (int) (56 * activity.getResources().getDisplayMetrics().density);
			// A 56 dp square in the top right corner; for example, a decor 1080 px wide at density
			// 3 gives Rect(912, 0, 1080, 168).
			return new Rect(decor.getWidth() - size, 0, decor.getWidth(), size);
		}

		private ActionMenuView findMenu(View view)
		{
			// Searches depth first and the first match wins, so with several menus the one
			// earliest in child order is used.
			if (view instanceof ActionMenuView)
			{
				return (ActionMenuView) view;
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++)
				{
					ActionMenuView found = findMenu(group.getChildAt(i));
					if (found != null)
					{
						return found;
					}
				}
			}
			return null;
		}
	};

	Rect getBounds(Activity activity);
}
