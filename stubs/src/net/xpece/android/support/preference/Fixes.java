/*
 * Stand-in for the preference library's Fixes (net.xpece.android.support.preference), written for
 * this project: gives an activity's inflater AppCompat's view factory when it has none, so the
 * widgets it inflates are the tinted AppCompat ones.
 */
package net.xpece.android.support.preference;

import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

public final class Fixes
{
	private Fixes()
	{
	}

	public static void updateLayoutInflaterFactory(LayoutInflater inflater)
	{
		if (inflater.getFactory2() == null && inflater.getContext() instanceof AppCompatActivity)
		{
			LayoutInflaterCompat.setFactory2(inflater,
					(LayoutInflater.Factory2) ((AppCompatActivity) inflater.getContext()).getDelegate());
		}
	}
}
