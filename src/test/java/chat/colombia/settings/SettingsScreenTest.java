/*
 * Drives the settings screen the way a user would. Rows are found by their visible title in the
 * laid-out preference list, the colour is chosen through its list dialog, the font bar is moved by
 * a key press and the switches by clicks. The tests check that stored values are shown on opening,
 * and that each change is written and announced. They also check that leaving by back or by the
 * toolbar arrow returns RESULT_OK, and that the chat applies the new colour, font size and
 * switches once that result comes back. A last test pins the threshold of isDarkColor.
 */
package chat.colombia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import chat.colombia.R;
import chat.colombia.activity.SettingsActivity;
import chat.colombia.chat.ChatTestBase;
import chat.colombia.prefs.SettingsFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen, and the chat that opens it from its drawer and applies what it stores. */
public class SettingsScreenTest extends ChatTestBase {

    /**
     * A null intent leaves Robolectric to supply its default one; idling afterwards lets the
     * preference fragment attach and bind its rows.
     */
    private static SettingsActivity open(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /** The row of the preference with that title, from the laid-out preference list. */
    private static View row(SettingsActivity settings, String title) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only rows the RecyclerView has as children are searched, so the list is first laid out
        // through laidOut with the large bound 10000.
        RecyclerView list = laidOut(fragment.getListView(), 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(android.R.id.title);
            // contentEquals compares the title as a CharSequence; children without a title view
            // are skipped by the null check.
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        // No matching row fails the test and names the missing title.
        throw new AssertionError("no row " + title);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean switchOn(SettingsActivity settings, String title) {
        // The switch inside the row is found by the support preference library's id, not by an
        // android one.
        return ((CompoundButton) row(settings, title).findViewById(android.support.v7.preference.R.id.switchWidget)).isChecked();
    }

    private static void chooseColour(SettingsActivity settings, String name) {
        row(settings, "Color de fondo").performClick();
        idle();
        // The colour preference's dialog fragment is tagged with the preference key, so the key
        // string finds it.
        DialogFragment picker = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(string(R.string.key_color_background));
        ListView colours = ((AlertDialog) picker.getDialog()).getListView();
        // The position is looked up by display name in settings_color_names; a name that is not
        // there gives -1.
        int index = Arrays.asList(settings.getResources().getStringArray(R.array.settings_color_names)).indexOf(name);
        // The row view for the position is taken from the adapter and passed along, with the index
        // used as both position and id.
        colours.performItemClick(colours.getAdapter().getView(index, null, colours), index, index);
        idle();
    }

    /** Starts the chat (not connected) and taps its drawer's settings item. */
    private ShadowActivity.IntentForResult settingsFromDrawer() {
        start("Ajustes", false);
        nav(R.id.nav_settings);
        // The chat opens settings for a result; the back test later hands that result back to it.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    @Test
    public void opensFromTheChatDrawerWithStoredValuesShown() {
        // Values are stored before opening, so each row must show what is stored: the colour's
        // name as summary, 22 on the bar and on its label, and the two switch states.
        prefs().edit().putInt(string(R.string.key_color_background), 0xFF000000)
                .putInt(string(R.string.key_font_size), 22)
                .putBoolean(string(R.string.key_query), true)
                .putBoolean(string(R.string.key_notification), false).commit();
        SettingsActivity settings = open(settingsFromDrawer().intent);

        assertEquals("Negro", text(row(settings, "Color de fondo"), android.R.id.summary));
        View font = row(settings, "Tamaño de fuente");
        assertEquals(22, ((SeekBar) font.findViewById(android.support.v7.preference.R.id.seekbar)).getProgress());
        assertEquals("22", text(font, android.support.v7.preference.R.id.seekbar_value));
        assertTrue(switchOn(settings, "Bloquear mensajes privados"));
        assertFalse(switchOn(settings, "Notificaciones"));
    }

    @Test
    public void backAndArrowReturnOkAndTheChatAppliesTheSettings() {
        ShadowActivity.IntentForResult next = settingsFromDrawer();
        SettingsActivity settings = open(next.intent);
        chooseColour(settings, "Negro");
        SeekBar bar = row(settings, "Tamaño de fuente").findViewById(android.support.v7.preference.R.id.seekbar);
        // One DPAD_RIGHT press steps the bar up as a keypad user would, and the preference stores
        // the new value.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        row(settings, "Bloquear mensajes privados").performClick();
        row(settings, "Notificaciones").performClick();

        // Back must both finish the screen and set RESULT_OK, since the chat applies changes only
        // from that result.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The result intent that settings set is delivered to the chat as its activity result,
        // then idled so the chat applies the values.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();

        assertEquals(0xFF000000, ((android.graphics.drawable.ColorDrawable)
                activity.findViewById(R.id.background_chat).getBackground()).getColor());
        assertTrue(((CompoundButton) activity.findViewById(R.id.footer_query)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.footer_notification)).isChecked());
        assertEquals(bar.getProgress(), ((SeekBar) activity.findViewById(R.id.footer_fontsize)).getProgress());
        // The chat input's text size is the bar value times 0.9 in sp, converted to pixels with
        // the display metrics; for example, a bar value of 20 gives 18 sp before scaling.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, bar.getProgress() * 0.9f,
                activity.getResources().getDisplayMetrics());
        assertEquals(sp, ((EditText) activity.findViewById(R.id.input)).getTextSize(), 0.01f);

        // A second screen opened with the same intent checks leaving by the toolbar's navigation
        // arrow.
        SettingsActivity again = open(next.intent);
        Toolbar toolbar = again.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The arrow is an ImageButton child of the toolbar; every such child is clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void chosenColourShowsItsNameAndStoresTheTextColour() {
        SettingsActivity settings = open(null);
        chooseColour(settings, "Negro");
        // Choosing a background also stores the text colour string that belongs to it, and the two
        // backgrounds tested here store different ones.
        assertEquals(0xFF000000, prefs().getInt(string(R.string.key_color_background), 0));
        assertEquals("#FFFFFF", prefs().getString(string(R.string.key_color_texto), null));
        assertEquals("Negro", text(row(settings, "Color de fondo"), android.R.id.summary));

        chooseColour(settings, "Crema");
        assertEquals("#414141", prefs().getString(string(R.string.key_color_texto), null));
        assertEquals("Crema", text(row(settings, "Color de fondo"), android.R.id.summary));
    }

    @Test
    public void fontSizeBarAndSwitchesStoreAndNotify() {
        SettingsActivity settings = open(null);
        View font = row(settings, "Tamaño de fuente");
        SeekBar bar = font.findViewById(android.support.v7.preference.R.id.seekbar);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // After one step right the value is above 16, and it must appear both in the preference
        // store and in the row's value label.
        assertTrue(bar.getProgress() > 16);
        assertEquals(bar.getProgress(), prefs().getInt(string(R.string.key_font_size), 0));
        assertEquals(String.valueOf(bar.getProgress()), text(font, android.support.v7.preference.R.id.seekbar_value));

        row(settings, "Bloquear mensajes privados").performClick();
        // Each switch click must both announce the new state and store it.
        assertTrue(notice().contains("Has BLOQUEADO los mensajes privados"));
        assertTrue(prefs().getBoolean(string(R.string.key_query), false));

        row(settings, "Notificaciones").performClick();
        assertTrue(notice().contains("Has DESACTIVADO las notificaciones"));
        assertFalse(prefs().getBoolean(string(R.string.key_notification), true));
    }

    @Test
    public void darkColourBoundary() {
        // The fragment is constructed bare; isDarkColor is called without attaching it.
        SettingsFragment fragment = new SettingsFragment();
        // 0.299 * 22 + 0.587 * 206 is exactly half of 255: a darkness of 0.5 counts as dark.
        assertTrue(fragment.isDarkColor(Color.rgb(22, 206, 0)));
        // Red 23 adds 0.299 to the sum, giving 127.799 against the half of 127.5, so the colour no
        // longer counts as dark.
        assertFalse(fragment.isDarkColor(Color.rgb(23, 206, 0)));
    }
}
