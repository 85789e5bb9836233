/*
 * Shows the preference screen from R.xml.preferences and wires listeners onto four of its entries.
 * The background colour entry gets colorListener, which sets its summary to the colour's name and,
 * through AlertStorage, stores a white or dark grey text colour that contrasts with it.
 * bindPreference runs that listener once at start, so the summary and text colour match the saved
 * value. The font size slider shows its live value, and the private-message and notification
 * switches show a ChatNotice on each change. Every listener that uses activity depends on it being
 * set first in onCreatePreferences2.
 */
package chat.colombia.prefs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.XpPreferenceFragment;
import android.view.View;
import android.widget.SeekBar;

import chat.colombia.R;
import chat.colombia.ui.ChatNotice;

import net.xpece.android.support.preference.ColorPreference;
import net.xpece.android.support.preference.SeekBarPreference;
import net.xpece.android.support.preference.SwitchPreference;

public class SettingsFragment extends XpPreferenceFragment
{
	private SeekBarPreference fontSizePref;
	private SwitchPreference notificationPref;
	private SwitchPreference queryPref;
	private Activity activity;

	public static SettingsFragment newInstance(String rootKey)
	{
		Bundle args = new Bundle();
		// Hands the root key to the base fragment through its arguments, so one class can open
		// nested screens.
		args.putString(ARG_PREFERENCE_ROOT, rootKey);
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	SeekBar.OnSeekBarChangeListener fontSizeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only the shown number changes here; this listener stores nothing.
			fontSizePref.setInfo("" + progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	Preference.OnPreferenceChangeListener privateMessageListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// The cast expects the switch to deliver a Boolean.
			boolean blocked = (boolean) newValue;

			if (blocked)
			{
				new ChatNotice(activity,
						"Has BLOQUEADO los mensajes privados. Solo podrás recibir privados de tus usuarios favoritos.",
						R.drawable.a_warning).show();
			}
			else
			{
				new ChatNotice(activity,
						"Has DESBLOQUEADO los mensajes privados.",
						R.drawable.a_ok).show();
			}
			// Returning true lets the preference save the new value.
			return true;
		}
	};

	Preference.OnPreferenceChangeListener notificationListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean enabled = (boolean) newValue;

			if (enabled)
			{
				new ChatNotice(activity,
						"Has ACTIVADO las notificaciones.",
						R.drawable.a_ok).show();
			}
			else
			{
				new ChatNotice(activity,
						"Has DESACTIVADO las notificaciones.",
						R.drawable.a_warning).show();
			}
			return true;
		}
	};

	private void bindPreference(Preference preference)
	{
		// Installed first so that later user changes also go through colorListener; the direct
		// call at the end applies the value already saved.
		preference.setOnPreferenceChangeListener(colorListener);
		final String key = preference.getKey();
		final Object value;
		if (preference instanceof ColorPreference)
		{
			value = ((ColorPreference) preference).getColor();
		}
		else
		{
			// Non-colour preferences are read as strings, with "" when the key is unset; a stored
			// non-string value makes getString throw.
			value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(key, "");
		}
		colorListener.onPreferenceChange(preference, value);
	}

	Preference.OnPreferenceChangeListener colorListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			final String value = newValue.toString();

			if (preference instanceof ColorPreference)
			{
				final ColorPreference cp = (ColorPreference) preference;
				// The cast expects the ColorPreference to report its colour as an Integer.
				final int color = (Integer) newValue;

				final AlertStorage alertStorage = new AlertStorage();

				// A dark background gets white text and a light one gets #414141, keeping the text
				// readable.
				if (isDarkColor(color))
				{
					alertStorage.put(activity, activity.getResources().getString(R.string.key_color_texto), "#FFFFFF");
				}
				else
				{
					alertStorage.put(activity, activity.getResources().getString(R.string.key_color_texto), "#414141");
				}

				// Colours outside the preference's named list get no summary.
				preference.setSummary(cp.findIndexOfValue(color) < 0 ? null : cp.getNameForColor(color));
			}
			else
			{
				preference.setSummary(value);
			}

			return true;
		}
	};

	public boolean isDarkColor(int bg)
	{
		// Weights the 0–255 channels by 0.299, 0.587 and 0.114; pure red gives 1 - 76.2/255 ≈
		// 0.70, so it is dark, while grey 128 gives ≈ 0.498, so it is light; exactly 0.5 counts as
		// dark.
		final double darkness = 1 - (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) / 255;
		return !(darkness < 0.5);
	}

	@Override
	public void onCreatePreferences2(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.preferences);

		activity = getActivity();

		// Runs after activity is set, because colorListener uses activity as soon as
		// bindPreference calls it.
		bindPreference(findPreference(getResources().getString(R.string.key_color_background)));

		// The casts assume the XML declares these keys with these preference types; any other type
		// throws ClassCastException.
		fontSizePref = (SeekBarPreference) findPreference(getResources().getString(R.string.key_font_size));
		queryPref = (SwitchPreference) findPreference(getResources().getString(R.string.key_query));
		notificationPref = (SwitchPreference) findPreference(getResources().getString(R.string.key_notification));

		fontSizePref.setOnSeekBarChangeListener(fontSizeListener);
		queryPref.setOnPreferenceChangeListener(privateMessageListener);
		notificationPref.setOnPreferenceChangeListener(notificationListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getListView().setFocusable(false);
	}
}
