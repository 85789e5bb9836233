/*
 * Reads the app's user settings from the default SharedPreferences. Each getter pairs a key string
 * resource with a default taken from another string resource. Boolean defaults go through
 * Boolean.parseBoolean, so any default text other than "true", ignoring case, reads as false.
 * Integer defaults go through Integer.valueOf, which throws NumberFormatException on non-numeric
 * text. Only the preferences object and the application context are kept; every call fetches both
 * resource strings and the stored value again, so values written elsewhere show on the next call.
 * The class only reads; writing is left to other code.
 */
package chat.colombia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import chat.colombia.R;

public class AppSettings
{
	private final SharedPreferences prefs;
	private final Context appContext;

	public AppSettings(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Keeps the application context rather than the one passed in, so holding this object does
		// not keep an Activity alive.
		appContext = context.getApplicationContext();
	}

	public String getMyPass()
	{
		return prefs.getString(appContext.getString(R.string.key_my_pass), appContext.getString(R.string.default_my_pass));
	}

	public String getMyPic()
	{
		return prefs.getString(appContext.getString(R.string.key_my_pic), appContext.getString(R.string.default_my_pic));
	}

	public String getLoginId()
	{
		return prefs.getString(appContext.getString(R.string.key_login_id), appContext.getString(R.string.default_login_id));
	}

	public String getLoginDate()
	{
		return prefs.getString(appContext.getString(R.string.key_login_date), appContext.getString(R.string.default_login_date));
	}

	public String getJsonMessage()
	{
		return prefs.getString(appContext.getString(R.string.key_json_message), appContext.getString(R.string.default_json_message));
	}

	public boolean isSoundHighlight()
	{
		// If another type is stored under this key, getBoolean throws ClassCastException instead
		// of returning the default.
		return prefs.getBoolean(appContext.getString(R.string.key_sound_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_sound_highlight)));
	}

	public boolean isVibrateHighlight()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_vibrate_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_vibrate_highlight)));
	}

	public boolean isLedHighlight()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_led_highlight), Boolean.parseBoolean(appContext.getString(R.string.default_led_highlight)));
	}

	public boolean isQueryBlocked()
	{
		// The settings screen's switch for this key shows a notice saying that, when on, private
		// messages come only from favourite users.
		return prefs.getBoolean(appContext.getString(R.string.key_query), Boolean.parseBoolean(appContext.getString(R.string.default_query)));
	}

	public boolean isStackList()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_stack_list), Boolean.parseBoolean(appContext.getString(R.string.default_stack_list)));
	}

	public boolean isShowJoin()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_join), Boolean.parseBoolean(appContext.getString(R.string.default_show_join)));
	}

	public boolean isShowPartquit()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_partquit), Boolean.parseBoolean(appContext.getString(R.string.default_show_partquit)));
	}

	public boolean isShowChangenick()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_changenick), Boolean.parseBoolean(appContext.getString(R.string.default_show_changenick)));
	}

	public boolean isSenderBackground()
	{
		// ChatMessage.buildText reads this to choose between a bold coloured sender name and a
		// rounded coloured background behind it.
		return prefs.getBoolean(appContext.getString(R.string.key_sender_background), Boolean.parseBoolean(appContext.getString(R.string.default_sender_background)));
	}

	public boolean isShowInfo()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_info), Boolean.parseBoolean(appContext.getString(R.string.default_show_info)));
	}


	public boolean isShowBans()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_bans), Boolean.parseBoolean(appContext.getString(R.string.default_show_bans)));
	}

	public boolean isNotification()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_notification), Boolean.parseBoolean(appContext.getString(R.string.default_notification)));
	}


	public boolean isAuth()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_auth), Boolean.parseBoolean(appContext.getString(R.string.default_auth)));
	}

	public boolean isMyTerms()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_my_terms), Boolean.parseBoolean(appContext.getString(R.string.default_my_terms)));
	}

	public boolean isRatings()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_ratings), Boolean.parseBoolean(appContext.getString(R.string.default_ratings)));
	}

	public boolean isMyAge()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_my_age), Boolean.parseBoolean(appContext.getString(R.string.default_my_age)));
	}

	public boolean isShowKicks()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_show_kicks), Boolean.parseBoolean(appContext.getString(R.string.default_show_kicks)));
	}

	public boolean isFirstMain()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_first_main), Boolean.parseBoolean(appContext.getString(R.string.default_first_main)));
	}

	public boolean isFirstChat()
	{
		return prefs.getBoolean(appContext.getString(R.string.key_first_chat), Boolean.parseBoolean(appContext.getString(R.string.default_first_chat)));
	}


	public int getFontSize()
	{
		// getInt requires an int under this key; a value stored as a string throws
		// ClassCastException, and a missing key falls back to the parsed resource default.
		return prefs.getInt(appContext.getString(R.string.key_font_size), Integer.valueOf(appContext.getString(R.string.default_font_size)));
	}

	/**
	 * Returned as an Integer, although getInt yields a primitive.
	 */
	public Integer getBackgroundColor()
	{
		return prefs.getInt(appContext.getString(R.string.key_color_background), Integer.valueOf(appContext.getString(R.string.default_color_background)));
	}

	public Integer getRunNumber()
	{
		return prefs.getInt(appContext.getString(R.string.key_run_number), Integer.valueOf(appContext.getString(R.string.default_run_number)));
	}

	public Integer getJsonId()
	{
		return prefs.getInt(appContext.getString(R.string.key_json_id), Integer.valueOf(appContext.getString(R.string.default_json_id)));
	}

	public Integer getJsonLast()
	{
		return prefs.getInt(appContext.getString(R.string.key_json_last), Integer.valueOf(appContext.getString(R.string.default_json_last)));
	}

	public String getTextColor()
	{
		// Stored as a colour string, unlike the int background colour; SettingsFragment passes
		// this same key to AlertStorage with "#FFFFFF" or "#414141", depending on the chosen
		// background.
		return prefs.getString(appContext.getString(R.string.key_color_texto), appContext.getString(R.string.default_color_texto));
	}

	public String getMyNick()
	{
		return prefs.getString(appContext.getString(R.string.key_my_nick), appContext.getString(R.string.default_my_nick));
	}
}
