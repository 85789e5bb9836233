/*
 * Keeps ignored nicknames as a Gson-encoded JSON array under "Ignore_User" in the "IGNORES"
 * preferences file. Adding and removing each load the full list, change it and save it back with
 * apply. isIgnored makes a fresh store per call and matches the nick exactly and case-sensitively.
 */
package chat.colombia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgnoreStore
{
	private void saveIgnores(Context context, List<String> users)
	{
		SharedPreferences prefs = context.getSharedPreferences("IGNORES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(users);
		editor.putString("Ignore_User", json);
		editor.apply();
	}

	public static boolean isIgnored(String nick, Context ctx)
	{
		IgnoreStore store = new IgnoreStore();
		final List<String> ignores = store.loadIgnores(ctx);
		return ignores != null && !ignores.isEmpty() && ignores.contains(nick);
	}

	public ArrayList<String> loadIgnores(Context context)
	{
		// Starting from an empty list means an absent key returns an empty list, never null.
		ArrayList<String> newList = new ArrayList<>();
		SharedPreferences prefs = context.getSharedPreferences("IGNORES", Context.MODE_PRIVATE);
		if (prefs.contains("Ignore_User"))
		{
			Gson gson = new Gson();
			String json = prefs.getString("Ignore_User", null);
			String[] nicks = gson.fromJson(json, String[].class);
			Collections.addAll(newList, nicks);
		}

		return newList;
	}

	public void addIgnore(Context context, String nick)
	{
		List<String> ignores = loadIgnores(context);

		if (ignores == null)
		{
			ignores = new ArrayList<>();
		}

		// A nick already present is appended again; removeIgnore takes out only one occurrence.
		ignores.add(nick);

		saveIgnores(context, ignores);
	}

	public void removeIgnore(Context context, String nick)
	{
		ArrayList<String> ignores = loadIgnores(context);
		if (ignores != null)
		{
			ignores.remove(nick);
			saveIgnores(context, ignores);
		}
	}
}
