/*
 * Stand-in for the preference library's SeekBarPreference (net.xpece.android.support.preference),
 * written for this project over preference-v7's seek bar layout: an int value up to android:max,
 * stored as the user moves the bar, an info text beside the bar (the value until one is set), and
 * a listener that hears every move.
 */
package net.xpece.android.support.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference
{
	private int value;
	private int max;
	private CharSequence info;
	private TextView infoView;
	private SeekBar.OnSeekBarChangeListener listener;

	private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && progress != value && callChangeListener(progress))
			{
				value = progress;
				persistInt(progress);
			}
			if (listener != null)
			{
				listener.onProgressChanged(seekBar, progress, fromUser);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			if (listener != null)
			{
				listener.onStartTrackingTouch(seekBar);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (listener != null)
			{
				listener.onStopTrackingTouch(seekBar);
			}
		}
	};

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.preference_widget_seekbar_material);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
		max = a.getInt(0, 100);
		a.recycle();
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener)
	{
		this.listener = listener;
	}

	public void setInfo(CharSequence info)
	{
		this.info = info;
		if (infoView != null)
		{
			infoView.setText(info);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		SeekBar bar = (SeekBar) holder.findViewById(R.id.seekbar);
		bar.setOnSeekBarChangeListener(null);
		bar.setMax(max);
		bar.setProgress(value);
		bar.setEnabled(isEnabled());
		bar.setOnSeekBarChangeListener(barListener);
		infoView = (TextView) holder.findViewById(R.id.seekbar_value);
		infoView.setText(info != null ? info : String.valueOf(value));
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue)
	{
		value = getPersistedInt(defaultValue == null ? value : (Integer) defaultValue);
	}
}
