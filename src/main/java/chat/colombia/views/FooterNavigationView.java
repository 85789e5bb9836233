/*
 * Wraps a NavigationView in a NestedScrollView and adds an optional footer below it, both coming
 * from one inflated layout. init reads the menu, header and footer ids from the
 * FooterNavigationView styled attributes, fills the NavigationView with them and replaces the
 * footer stub with the chosen layout. The public methods then give callers the header, a lookup
 * over the whole tree and a place to set the item-selected listener. They rely on navigationView
 * having been set, which each of the three constructors does through init.
 */
package chat.colombia.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;

import chat.colombia.R;

public class FooterNavigationView extends NestedScrollView
{
	ViewStub         footerStub;
	NavigationView   navigationView;
	int              navigationMenuId;
	int              headerLayoutId;
	ColorStateList   itemIconTint;
	ColorStateList   itemTextColor;
	Drawable         itemBackground;
	int              footerLayoutId;

	public FooterNavigationView(Context context)
	{
		super(context);
		init(context, null);
	}

	public FooterNavigationView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public FooterNavigationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// Inflating first attaches the layout as this view's child, which is what lets the two
		// findViewById calls below find nav_view and footer.
		inflate(getContext(), R.layout.navigation_view_footer, this);
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FooterNavigationView);

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		// The stub holds the footer's place until its layout is set and inflated below.
		footerStub = (ViewStub) findViewById(R.id.footer);

		// A missing resource attribute yields 0.
		navigationMenuId = ta.getResourceId(R.styleable.FooterNavigationView_navMenu, 0);
		headerLayoutId = ta.getResourceId(R.styleable.FooterNavigationView_navHeaderLayout, 0);
		itemIconTint = ta.getColorStateList(R.styleable.FooterNavigationView_navItemIconTint);
		itemTextColor = ta.getColorStateList(R.styleable.FooterNavigationView_navItemTextColor);
		itemBackground = ta.getDrawable(R.styleable.FooterNavigationView_navItemBackground);
		footerLayoutId = ta.getResourceId(R.styleable.FooterNavigationView_footerLayout, 0);

		// A menu, header or footer that was not given (id 0) is left out.
		if (navigationMenuId != 0)
			navigationView.inflateMenu(navigationMenuId);
		if (headerLayoutId != 0)
			navigationView.inflateHeaderView(headerLayoutId);

		// A ViewStub can only be inflated once.
		if (footerLayoutId != 0)
		{
			footerStub.setLayoutResource(footerLayoutId);
			footerStub.inflate();
		}
		ta.recycle();
	}

	/**
	 * @param id
	 * @return the view with the given id or <code>null</code>
	 */
	public View findViewByIdOrNull(int id)
	{
		// Searches every view under this one, the inflated footer included, so callers can reach
		// footer views without holding the layout.
		return findViewById(id);
	}

	/**
	 * @return the navigation view's first header view.
	 */
	public View getHeaderView()
	{
		// Index 0 is the header from navHeaderLayout when one was given; without one the
		// NavigationView has no header at that index.
		return navigationView.getHeaderView(0);
	}

	/**
	 * @param listener the listener for selected navigation items
	 */
	public void setNavigationListener(NavigationView.OnNavigationItemSelectedListener listener)
	{
		navigationView.setNavigationItemSelectedListener(listener);
	}

}
