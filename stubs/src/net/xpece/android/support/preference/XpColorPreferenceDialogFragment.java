/*
 * Stand-in for the preference library's colour picker dialog (net.xpece.android.support.preference),
 * written for this project over preference-v7: a list of the preference's colours, each with its
 * swatch and name; a tap passes the colour to the change listener and stores it.
 */
package net.xpece.android.support.preference;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class XpColorPreferenceDialogFragment extends PreferenceDialogFragmentCompat
{
	private int chosen = -1;

	public static XpColorPreferenceDialogFragment newInstance(String key)
	{
		XpColorPreferenceDialogFragment fragment = new XpColorPreferenceDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_KEY, key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		final ColorPreference pref = (ColorPreference) getPreference();
		final int[] colors = pref.getColorValues();
		ArrayAdapter<CharSequence> swatches = new ArrayAdapter<CharSequence>(builder.getContext(),
				android.R.layout.simple_list_item_single_choice, pref.getColorNames())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView row = (TextView) super.getView(position, convertView, parent);
				ColorDrawable swatch = new ColorDrawable(colors[position]);
				int size = (int) (row.getTextSize() * 1.5f);
				swatch.setBounds(0, 0, size, size);
				row.setCompoundDrawables(swatch, null, null, null);
				row.setCompoundDrawablePadding(size / 2);
				return row;
			}
		};
		builder.setSingleChoiceItems(swatches, pref.findIndexOfValue(pref.getColor()), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				chosen = which;
				XpColorPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		ColorPreference pref = (ColorPreference) getPreference();
		if (positiveResult && chosen >= 0)
		{
			int color = pref.getColorValues()[chosen];
			if (pref.callChangeListener(color))
			{
				pref.setColor(color);
			}
		}
	}
}
