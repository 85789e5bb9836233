package chat.colombia.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Drawer layout that puts every non-FrameLayout child, wrapped in a RelativeLayout, into one
 * FrameLayout container, so that the content can be shifted sideways while the drawer slides.
 */
public class ChatsiDrawerLayout extends DrawerLayout
{
	public View drawerView;
	private FrameLayout contentContainer;

	public ChatsiDrawerLayout(final Context context)
	{
		super(context);
		init(context, null, 0);
	}

	public ChatsiDrawerLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ChatsiDrawerLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(final Context context, final AttributeSet attrs, final int defStyle)
	{
		// use the drawer layout's listener to move the content along with the drawer
		addDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				// Kept so that onConfigurationChanged can re-apply the offset. It stays null until
				// the first slide.
				ChatsiDrawerLayout.this.drawerView = drawerView;
				applyDrawerOffset(drawerView, slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
			}
		});
		// create the content container
		contentContainer = new FrameLayout(context);
		// Added directly to the drawer layout, not wrapped like the other children.
		super.addView(contentContainer);
	}

	private void applyDrawerOffset(View drawerView, float slideOffset)
	{
		final int drawerGravity = getDrawerGravity(drawerView);
		// Example: a 300 px drawer on the left side at slideOffset 0.5 moves the content +150 px,
		// away from it. A drawer on the right side moves it -150 px.
		final float slideXOffset = (drawerGravity == Gravity.LEFT ? drawerView.getWidth() : -drawerView.getWidth()) * slideOffset;
		for (int i = 0; i < contentContainer.getChildCount(); i++)
		{
			super.setScrimColor(0x99000000);
			ViewCompat.setTranslationX(contentContainer.getChildAt(i), slideXOffset);
		}
	}

	// re-apply the content offset once the drawer state has been updated
	@Override
	public void openDrawer(View drawerView, boolean animate)
	{
		super.openDrawer(drawerView, animate);
		post(new Runnable()
		{
			@Override
			public void run()
			{
				applyDrawerOffset(drawerView, isDrawerOpen(drawerView) ? 1 : 0);
			}
		});

	}

	@Override
	public void addView(View child)
	{
		// FrameLayout children are added unwrapped. Every other child becomes content and is
		// wrapped.
		if (child instanceof FrameLayout)
		{
			super.addView(child);
			return;
		}
		final RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.addView(child);
		contentContainer.addView(relativeLayout);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		// The params stay on the child, so the wrapper RelativeLayout adds the child with them.
		child.setLayoutParams(params);
		addView(child);
	}

	int getDrawerGravity(View drawerView)
	{
		return toAbsoluteGravity(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity);
	}

	int toAbsoluteGravity(int gravity)
	{
		// The mask keeps only the horizontal gravity bits after start/end are resolved to
		// left/right.
		return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// There is nothing to re-apply until a slide has recorded a drawer view.
		if (drawerView != null)
			applyDrawerOffset(drawerView, isDrawerOpen(drawerView) ? 1 : 0);
	}
}
