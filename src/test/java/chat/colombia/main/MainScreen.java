/*
 * Base of the main-screen tests. Before each test it grants the network permissions, clears
 * Chatsi.instance and stores key_first_main as false. launch then builds MainActivity from a
 * launcher intent and idles the main looper. launchChecked first stores the accepted terms and age
 * flags, for tests that need the screen past that step.
 */
package chat.colombia.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.MainActivity;
import chat.colombia.testutil.Screens;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launches MainActivity as the launcher does, with the store of the web API stand-in at hand. */
public abstract class MainScreen extends Screens {
    Application app;

    @Before
    public void setUpMain() {
        app = RuntimeEnvironment.getApplication();
        // INTERNET and ACCESS_NETWORK_STATE are granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Cleared so each test starts without a Chatsi instance left over from an earlier test in
        // the same JVM.
        Chatsi.instance = null;
        prefs().edit().putBoolean(string(R.string.key_first_main), false).commit();
    }

    MainActivity launch(boolean isClose) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        // The ISCLOSE extra is what MainNoticeTest relies on for a stored notice to be shown.
        if (isClose) intent.putExtra("ISCLOSE", true);
        // setup runs create, start, resume and makes the activity visible; idling afterwards runs
        // the startup work it posted before the test looks at the screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts with terms and age accepted. */
    MainActivity launchChecked() {
        prefs().edit().putBoolean(string(R.string.key_my_terms), true).putBoolean(string(R.string.key_my_age), true).commit();
        return launch(false);
    }
}
