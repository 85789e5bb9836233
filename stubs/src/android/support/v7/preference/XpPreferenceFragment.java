/*
 * Stand-in for the preference library's XpPreferenceFragment, written for this project over
 * preference-v7: subclasses create their preferences in onCreatePreferences2; when the fragment
 * has a root key (ARG_PREFERENCE_ROOT), the nested screen with that key is then shown.
 */
package android.support.v7.preference;

import android.os.Bundle;

public abstract class XpPreferenceFragment extends PreferenceFragmentCompat
{
	public abstract void onCreatePreferences2(Bundle savedInstanceState, String rootKey);

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		onCreatePreferences2(savedInstanceState, rootKey);
		if (rootKey != null && findPreference(rootKey) instanceof PreferenceScreen)
		{
			setPreferenceScreen((PreferenceScreen) findPreference(rootKey));
		}
	}
}
