package chat.colombia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.SettingsActivity;
import chat.colombia.prefs.SettingsFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The row of the preference with that title, from the laid-out preference list. */
    private static View row(SettingsActivity activity, String title) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(android.R.id.title);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean switchOn(SettingsActivity activity, String title) {
        return ((CompoundButton) row(activity, title).findViewById(android.support.v7.preference.R.id.switchWidget)).isChecked();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static void chooseColour(SettingsActivity activity, String name) {
        row(activity, "Color de fondo").performClick();
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(key(R.string.key_color_background));
        ListView colours = ((AlertDialog) picker.getDialog()).getListView();
        int index = Arrays.asList(activity.getResources().getStringArray(R.array.settings_color_names)).indexOf(name);
        colours.performItemClick(colours.getAdapter().getView(index, null, colours), index, index);
        idle();
    }

    @Test
    public void opensWithStoredValuesShown() {
        prefs().edit().putInt(key(R.string.key_color_background), 0xFF000000)
                .putInt(key(R.string.key_font_size), 22)
                .putBoolean(key(R.string.key_query), true)
                .putBoolean(key(R.string.key_notification), false).commit();
        SettingsActivity activity = open(null);

        assertEquals("Negro", text(row(activity, "Color de fondo"), android.R.id.summary));
        View font = row(activity, "Tamaño de fuente");
        assertEquals(22, ((SeekBar) font.findViewById(android.support.v7.preference.R.id.seekbar)).getProgress());
        assertEquals("22", text(font, android.support.v7.preference.R.id.seekbar_value));
        assertTrue(switchOn(activity, "Bloquear mensajes privados"));
        assertFalse(switchOn(activity, "Notificaciones"));
    }

    @Test
    public void chosenColourShowsItsNameAndStoresTheTextColour() {
        SettingsActivity activity = open(null);
        chooseColour(activity, "Negro");
        assertEquals(0xFF000000, prefs().getInt(key(R.string.key_color_background), 0));
        assertEquals("#FFFFFF", prefs().getString(key(R.string.key_color_texto), null));
        assertEquals("Negro", text(row(activity, "Color de fondo"), android.R.id.summary));

        chooseColour(activity, "Crema");
        assertEquals("#414141", prefs().getString(key(R.string.key_color_texto), null));
        assertEquals("Crema", text(row(activity, "Color de fondo"), android.R.id.summary));
    }

    @Test
    public void fontSizeBarAndSwitchesStoreAndNotify() {
        SettingsActivity activity = open(null);
        View font = row(activity, "Tamaño de fuente");
        SeekBar bar = font.findViewById(android.support.v7.preference.R.id.seekbar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(bar.getProgress() > 16);
        assertEquals(bar.getProgress(), prefs().getInt(key(R.string.key_font_size), 0));
        assertEquals(String.valueOf(bar.getProgress()), text(font, android.support.v7.preference.R.id.seekbar_value));

        row(activity, "Bloquear mensajes privados").performClick();
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("Has BLOQUEADO los mensajes privados"));
        assertTrue(prefs().getBoolean(key(R.string.key_query), false));

        row(activity, "Notificaciones").performClick();
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("Has DESACTIVADO las notificaciones"));
        assertFalse(prefs().getBoolean(key(R.string.key_notification), true));
    }

    @Test
    public void darkColourBoundary() {
        SettingsFragment fragment = new SettingsFragment();
        // 0.299 * 22 + 0.587 * 206 is exactly half of 255: a darkness of 0.5 counts as dark.
        assertTrue(fragment.isDarkColor(Color.rgb(22, 206, 0)));
        assertFalse(fragment.isDarkColor(Color.rgb(23, 206, 0)));
        assertTrue(fragment.isDarkColor(Color.BLUE));
        assertFalse(fragment.isDarkColor(Color.rgb(128, 128, 128)));
    }
}
