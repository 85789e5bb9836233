/*
 * Stand-in for the preference library's PreferenceScreenNavigationStrategy
 * (net.xpece.android.support.preference), written for this project: a nested preference screen
 * opens as a new preference fragment, built by the activity's callback with the screen's key as
 * its root, that replaces the current one on the back stack.
 */
package net.xpece.android.support.preference;

import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public final class PreferenceScreenNavigationStrategy
{
	private PreferenceScreenNavigationStrategy()
	{
	}

	public static class ReplaceFragment
	{
		public interface Callbacks
		{
			PreferenceFragmentCompat onBuildPreferenceFragment(String rootKey);
		}

		private final Callbacks callbacks;
		private final int enter;
		private final int exit;
		private final int popEnter;
		private final int popExit;

		public ReplaceFragment(Callbacks callbacks, int enter, int exit, int popEnter, int popExit)
		{
			this.callbacks = callbacks;
			this.enter = enter;
			this.exit = exit;
			this.popEnter = popEnter;
			this.popExit = popExit;
		}

		public void onPreferenceStartScreen(FragmentManager fragmentManager, PreferenceFragmentCompat caller,
				PreferenceScreen screen)
		{
			String key = screen.getKey();
			fragmentManager.beginTransaction()
					.setCustomAnimations(enter, exit, popEnter, popExit)
					.replace(caller.getId(), callbacks.onBuildPreferenceFragment(key), key)
					.addToBackStack(key)
					.commit();
		}
	}
}
