/*
 * Immutable menu entry set once in the constructor. Icon and action are plain ints, so nothing
 * here checks that the drawable exists or that the code is known.
 */
package chat.colombia.message;

/**
 * One entry of the user menu: its label, its icon (a drawable id) and the action code the chat
 * runs when it is chosen.
 */
public class UserMenuItem
{
	private final String label;
	private final int icon;
	private final int action;

	public UserMenuItem(String label, int icon, int action)
	{
		this.label = label;
		this.icon = icon;
		this.action = action;
	}

	public String getLabel()
	{
		return label;
	}

	public int getIcon()
	{
		return icon;
	}

	public int getAction()
	{
		return action;
	}
}
