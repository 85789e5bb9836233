/*
 * Hosts the app's preference screens. onCreate updates the layout inflater factory, sets up the
 * toolbar, and adds a SettingsFragment only on a first start. Nested preference screens open by
 * swapping in a fragment that onBuildPreferenceFragment builds by name. Color preferences get a
 * picker dialog. Leaving by back or the toolbar arrow always goes through finishWithResult, so the
 * caller always receives RESULT_OK.
 */
package chat.colombia.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;

import chat.colombia.R;
import chat.colombia.prefs.SettingsFragment;

import net.xpece.android.support.preference.ColorPreference;
import net.xpece.android.support.preference.Fixes;
import net.xpece.android.support.preference.PreferenceScreenNavigationStrategy;
import net.xpece.android.support.preference.XpColorPreferenceDialogFragment;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceScreenNavigationStrategy.ReplaceFragment.Callbacks {

    /**
     * Swaps the visible settings fragment when a nested screen is opened, using fade animations.
     */
    private PreferenceScreenNavigationStrategy.ReplaceFragment navigationStrategy;

    @Override
    public PreferenceFragmentCompat onBuildPreferenceFragment(String name) {
        return SettingsFragment.newInstance(name);
    }

    /**
     * The returned Intent carries no extras; only the result code is set.
     */
    public void finishWithResult() {
        // send the return
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    @SuppressLint("PrivateResource")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated with the updated factory.
        Fixes.updateLayoutInflaterFactory(getLayoutInflater());

        setContentView(R.layout.layout_settings);

        // Lo relacionado con el toolbar, SIEMPRE debe ir luego de setContentView
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null && myToolbar != null) {
            setSupportActionBar(myToolbar);
            getSupportActionBar().setTitle(this.getResources().getString(R.string.settings));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setNavigationOnClickListener((new View.OnClickListener() {
                public void onClick(View view) {
                    finishWithResult();
                }
            }));
        }

        // The four animations are fade in and fade out for opening a nested screen, and again for
        // returning from it.
        navigationStrategy = new PreferenceScreenNavigationStrategy.ReplaceFragment(this,
                R.anim.abc_fade_in,
                R.anim.abc_fade_out,
                R.anim.abc_fade_in,
                R.anim.abc_fade_out
        );

        // After recreation, the fragment manager restores the existing fragment. Replacing it
        // again would swap the restored fragment and its state for a fresh one.
        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(
            PreferenceFragmentCompat caller,
            Preference pref) {
        // The preference key also serves as the dialog's fragment tag.
        final String key = pref.getKey();
        if (pref instanceof ColorPreference) {
            DialogFragment picker = XpColorPreferenceDialogFragment.newInstance(key);
            // The calling fragment is set as target so the picker can deliver the chosen color
            // back to it.
            picker.setTargetFragment(caller, 0);
            picker.show(getSupportFragmentManager(), key);
            return true;
        }

        // Returning false leaves every non-color preference to the fragment's own dialog handling.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Every nested screen is handled here, so this method always reports true.
        navigationStrategy.onPreferenceStartScreen(getSupportFragmentManager(), caller, pref);
        return true;
    }
}
