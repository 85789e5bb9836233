/*
 * Stores single values in the app's default shared preferences. Each put overload opens its own
 * editor, writes one typed entry and calls apply. Apply updates the in-memory preferences at once,
 * so a later read sees the value while the disk write finishes in the background.
 */
package chat.colombia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes the default shared preferences that AppSettings reads. put is the one way of writing a
 * value: a boolean, a String or an int under the given key.
 */
public class AlertStorage
{
	private SharedPreferences.Editor edit(Context context)
	{
		// A fresh editor on each call, so separate puts never share pending changes.
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	public void put(Context context, String key, boolean value)
	{
		edit(context).putBoolean(key, value).apply();
	}

	public void put(Context context, String key, String value)
	{
		edit(context).putString(key, value).apply();
	}

	public void put(Context context, String key, int value)
	{
		edit(context).putInt(key, value).apply();
	}
}
