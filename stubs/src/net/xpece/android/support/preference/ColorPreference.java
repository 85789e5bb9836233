/*
 * Stand-in for the preference library's ColorPreference (net.xpece.android.support.preference),
 * written for this project over preference-v7: named colours from android:entries and
 * android:entryValues, the chosen colour kept as an int; XpColorPreferenceDialogFragment picks it.
 */
package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class ColorPreference extends DialogPreference
{
	private CharSequence[] names = new CharSequence[0];
	private int[] colors = new int[0];
	private int color;

	public ColorPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attribute ids in ascending order, as obtainStyledAttributes needs.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
		if (a.getTextArray(0) != null)
		{
			names = a.getTextArray(0);
		}
		int valuesId = a.getResourceId(1, 0);
		a.recycle();
		if (valuesId != 0)
		{
			TypedArray values = context.getResources().obtainTypedArray(valuesId);
			colors = new int[values.length()];
			for (int i = 0; i < colors.length; i++)
			{
				colors[i] = values.getColor(i, 0);
			}
			values.recycle();
		}
	}

	CharSequence[] getColorNames()
	{
		return names;
	}

	int[] getColorValues()
	{
		return colors;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
		persistInt(color);
		notifyChanged();
	}

	/** Index of the colour in the list, or -1. */
	public int findIndexOfValue(int color)
	{
		for (int i = 0; i < colors.length; i++)
		{
			if (colors[i] == color)
			{
				return i;
			}
		}
		return -1;
	}

	/** Name of the colour, or null when the list has none for it. */
	public CharSequence getNameForColor(int color)
	{
		int i = findIndexOfValue(color);
		return i < 0 || i >= names.length ? null : names[i];
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Accepts a colour or integer text such as "-1".
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue)
	{
		color = getPersistedInt(defaultValue == null ? color : (Integer) defaultValue);
	}
}
