/*
 * Stand-in for the preference library's SwitchPreference (net.xpece.android.support.preference),
 * written for this project: preference-v7's SwitchPreferenceCompat, an AppCompat switch that
 * stores a boolean.
 */
package net.xpece.android.support.preference;

import android.content.Context;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

public class SwitchPreference extends SwitchPreferenceCompat
{
	public SwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
