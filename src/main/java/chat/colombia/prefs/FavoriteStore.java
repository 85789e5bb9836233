/*
 * Keeps favourite nicknames as a Gson-encoded JSON array under "Favorite_User" in the "FAVORITES"
 * preferences file. Every change reads the whole list, edits it and rewrites it with apply.
 * isFavorite creates a throwaway store and does a case-sensitive exact-match lookup, which reads
 * preferences on each call.
 */
package chat.colombia.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteStore
{
	private void saveFavorites(Context context, List<String> users)
	{
		SharedPreferences prefs = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(users);
		editor.putString("Favorite_User", json);
		editor.apply();
	}

	public static boolean isFavorite(String nick, Context ctx)
	{
		FavoriteStore store = new FavoriteStore();
		final List<String> favorites = store.loadFavorites(ctx);
		return favorites != null && !favorites.isEmpty() && favorites.contains(nick);
	}

	public ArrayList<String> loadFavorites(Context context)
	{
		// Starts empty, so a missing key yields an empty list and callers always get a list back.
		ArrayList<String> newList = new ArrayList<>();
		SharedPreferences prefs = context.getSharedPreferences("FAVORITES", Context.MODE_PRIVATE);
		if (prefs.contains("Favorite_User"))
		{
			Gson gson = new Gson();
			String json = prefs.getString("Favorite_User", null);
			String[] nicks = gson.fromJson(json, String[].class);
			Collections.addAll(newList, nicks);
		}

		return newList;
	}

	public void addFavorite(Context context, String nick)
	{
		List<String> favorites = loadFavorites(context);

		if (favorites == null)
		{
			favorites = new ArrayList<>();
		}

		// No duplicate check: adding a nick twice stores it twice, and one removeFavorite then
		// leaves one copy.
		favorites.add(nick);

		saveFavorites(context, favorites);
	}

	public void removeFavorite(Context context, String nick)
	{
		ArrayList<String> favorites = loadFavorites(context);
		if (favorites != null)
		{
			favorites.remove(nick);
			saveFavorites(context, favorites);
		}
	}
}
