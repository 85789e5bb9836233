package chat.colombia.message;

import android.content.Intent;
import android.os.Bundle;

public abstract class ChatIntents
{
	/**
	 * The signature permission that the app's broadcasts are sent with and that its receivers ask of a sender.
	 */
	public static final String PERMISSION = "chat.colombia.permission.CHAT_EVENTS";

	/**
	 * Returns an intent that carries only the action and no extras.
	 */
	public static Intent create(String action)
	{
		return new Intent(action);
	}

	/**
	 * Receivers read the conversation from the "chat_conversation" extra.
	 */
	public static Intent create(String action, String conversation)
	{
		Intent intent = new Intent(action);
		intent.putExtra("chat_conversation", conversation);
		return intent;
	}
	
	/**
	 * The bundle's entries are added as extras next to the action.
	 */
	public static Intent create(String action, Bundle extras)
	{
		Intent intent = new Intent(action);
		intent.putExtras(extras);
		return intent;
	}
}
