/*
 * Checks the guest path of the main screen's connect. A valid nick, with terms and age already
 * accepted, opens ChatActivity with the connect extra and fills Chatsi's profile from the stored
 * login id and date. Nicks that fail validation stop at their messages, and unchecked terms or age
 * boxes open their dialogs, whose answers set both the box and its preference.
 */
package chat.colombia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import chat.colombia.Chatsi;
import chat.colombia.R;
import chat.colombia.activity.ChatActivity;
import chat.colombia.activity.MainActivity;
import chat.colombia.views.FixTextView;

import java.util.Collections;

import org.junit.Test;

public class MainGuestConnectTest extends MainScreen {

    @Test
    public void guestConnectOpensChatWithLoginCodeAndDeviceInfo() {
        // The stored login id and date feed the profile status and extra checked below.
        prefs().edit().putString(string(R.string.key_login_id), "a1b2c3")
                .putString(string(R.string.key_login_date), "16/12/2025 10:00").commit();
        MainActivity activity = launchChecked();
        type(activity, R.id.nickintro, "Viajero_1");
        click(activity, R.id.conectar);

        // Connect first shows the loading dialog and stores the nick as a guest, with key_auth
        // false.
        assertEquals(Collections.singletonList("Cargando componentes... Espere por favor"), dialogTexts());
        assertEquals("Viajero_1", prefs().getString(string(R.string.key_my_nick), null));
        assertFalse(prefs().getBoolean(string(R.string.key_auth), true));

        idleFor(7000);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("connect", false));
        assertTrue(activity.isFinishing());

        Chatsi chatsi = Chatsi.getInstance();
        assertEquals("Viajero_1", chatsi.getProfileName());
        // The status is built from the stored login id: a1b2c3 gives CC-a1b2c3.0.
        assertEquals("CC-a1b2c3.0", chatsi.getProfileStatus());
        // The extra is six fields joined by " | ": the first carries the login id, the second and
        // third hold 32-digit hex values, and the last is the stored login date with its
        // separators and spaces dropped.
        String[] info = chatsi.getProfileExtra().split(" \\| ");
        assertEquals("xxxxxxxx-a1b2c3", info[0]);
        assertTrue(info[1].matches("zzzzzzzz-[0-9a-f]{32}"));
        assertTrue(info[2].matches("[0-9a-f]{32}-[0-9a-f]{32}"));
        assertEquals("-chatcolombia-", info[3]);
        assertTrue(info[4].endsWith("rootfalse1NO2NO3NO4NO5NO6NO7NO8NO"));
        assertEquals("161220251000", info[5]);
        // A guest has no login commands, which is null rather than an empty list.
        assertNull(chatsi.getLoginCommands());
    }

    @Test
    public void blankShortAndInvalidNicksShowTheirMessages() {
        MainActivity activity = launchChecked();
        // An empty nick, "ab " and "9lobo" map in order to the blank, short and invalid messages,
        // and no chat starts.
        String[] nicks = {"", "ab ", "9lobo"};
        int[] messages = {R.string.validation_blank_nickname, R.string.validation_short_nickname,
                R.string.validation_invalid_nickname};
        for (int i = 0; i < nicks.length; i++) {
            type(activity, R.id.nickintro, nicks[i]);
            click(activity, R.id.conectar);
            assertEquals(activity.getString(messages[i]), dialogTexts().get(0));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void uncheckedTermsAndAgeOpenTheirDialogsAndStoreTheChoice() {
        MainActivity activity = launch(false);
        CheckBox terms = activity.findViewById(R.id.checkBox);
        CheckBox age = activity.findViewById(R.id.checkBox2);
        type(activity, R.id.nickintro, "Viajero");

        // With terms unchecked, connect opens the terms text in a FixTextView; declining leaves
        // the box and the preference false.
        click(activity, R.id.conectar);
        FixTextView html = dialog().findViewById(R.id.text);
        assertTrue(html.getText().toString().startsWith("Términos y Condiciones"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(terms.isChecked());
        assertFalse(prefs().getBoolean(string(R.string.key_my_terms), true));

        // Accepting checks the box and stores true, so the next connect stops at the age dialog
        // instead.
        click(activity, R.id.conectar);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isChecked());
        assertTrue(prefs().getBoolean(string(R.string.key_my_terms), false));

        click(activity, R.id.conectar);
        assertTrue(dialogTexts().contains(activity.getString(R.string.dialog_age_text)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(age.isChecked());
        assertTrue(prefs().getBoolean(string(R.string.key_my_age), false));

        // Clicking the checked age box asks again; the negative answer unchecks it and stores
        // false.
        click(activity, R.id.checkBox2);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(age.isChecked());
        assertFalse(prefs().getBoolean(string(R.string.key_my_age), true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
