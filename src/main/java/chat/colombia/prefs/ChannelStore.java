/*
 * Keeps a list of channel names as a Gson-encoded JSON array under "Channel_Item" in the
 * "CHANNELS" preferences file. Each add or remove loads the whole list, edits it and writes it all
 * back with apply, which returns before the write reaches disk. Adding does not check for
 * duplicates, and removing drops only the first match.
 */
package chat.colombia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelStore
{
	private void saveChannels(Context context, List<String> channels)
	{
		SharedPreferences prefs = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(channels);
		editor.putString("Channel_Item", json);
		editor.apply();
	}

	public ArrayList<String> loadChannels(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("CHANNELS", Context.MODE_PRIVATE);
		if (prefs.contains("Channel_Item"))
		{
			String json = prefs.getString("Channel_Item", null);
			Gson gson = new Gson();
			String[] channels = gson.fromJson(json, String[].class);
			// Returns null, not an empty list, when nothing has been saved; addChannel and
			// removeChannel both handle that case.
			return new ArrayList<>(Arrays.asList(channels));

		}

		return null;
	}

	public void addChannel(Context context, String channel)
	{
		List<String> channels = loadChannels(context);

		if (channels == null)
		{
			channels = new ArrayList<>();
		}

		channels.add(channel);

		saveChannels(context, channels);
	}

	public void removeChannel(Context context, String channel)
	{
		ArrayList<String> channels = loadChannels(context);
		if (channels != null)
		{
			channels.remove(channel);
			saveChannels(context, channels);
		}
	}
}
