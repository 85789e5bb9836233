/*
 * Keeps the messages for one conversation. addMessage feeds two deques: a pending queue that a
 * consumer drains with poll, and a history capped at 120 entries. Subclasses only fix the type
 * number 1, 2 or 3, which getIconRes maps to a drawable or to -1. A state number with guarded
 * transitions and a plain counter are kept alongside.
 */
package chat.colombia.message;

import chat.colombia.R;

import java.util.ArrayDeque;

public abstract class MessageQueue
{
	private final String name;
	private final ArrayDeque<ChatMessage> pending;
	private final ArrayDeque<ChatMessage> history;
	private int state = 1;
	private int counter = 0;

	MessageQueue(String name)
	{
		pending = new ArrayDeque<>();
		history = new ArrayDeque<>();
		// Names are stored lower-cased; a null name throws here.
		this.name = name.toLowerCase();
	}

	public abstract int getType();

	public void setState(int state)
	{
		// state 2 may only go back to 1, state 4 only to 2, and 5 is reachable only from 1
		if (this.state == 2 && state != 1)
			return;
		if (this.state == 4 && state != 2)
			return;
		if (this.state != 1 && state == 5)
			return;

		// Reached only when no guard above returned; a rejected change leaves the state as it was
		// and gives no signal.
		this.state = state;
	}

	public void addMessage(ChatMessage msg)
	{
		try
		{
			pending.add(msg);
			history.add(msg);

			// Drops the oldest history entry once the size passes 120; pending has no cap.
			if (history.size() > 120)
				history.removeFirst();
		}
		catch ( Exception ignore )
		{
		}
	}

	public String getName()
	{
		return name;
	}

	public ChatMessage poll()
	{
		ChatMessage msg;

		try
		{
			// getFirst throws on an empty deque, and the catch turns that into a null return.
			msg = pending.getFirst();
			pending.removeFirst();
		}
		catch ( Exception e )
		{
			msg = null;
		}

		return msg;
	}

	public ArrayDeque<ChatMessage> getPending()
	{
		return pending;
	}

	public boolean hasPending()
	{
		return pending.size() > 0;
	}

	public void clearAll()
	{
		pending.clear();
		history.clear();
	}

	public void clearPending()
	{
		pending.clear();
	}

	public int getState()
	{
		return state;
	}

	public void incrementCounter()
	{
		counter++;
	}

	public void resetCounter()
	{
		counter = 0;
	}

	public int getCounter()
	{
		return counter;
	}

	public int getIconRes()
	{
		return getType() == 3 ? R.drawable.item_info :
				getType() == 1 ? R.drawable.item_users :
						getType() == 2 ? R.drawable.item_user : -1;
	}

	public static class InfoQueue extends MessageQueue
	{
		public InfoQueue(String name)
		{
			super(name);
		}

		@Override
		public int getType()
		{
			return 3;
		}
	}

	public static class UsersQueue extends MessageQueue
	{
		public UsersQueue(String name)
		{
			super(name);
		}

		@Override
		public int getType()
		{
			return 1;
		}
	}

	public static class UserQueue extends MessageQueue
	{
		public UserQueue(String name)
		{
			super(name);
		}

		@Override
		public int getType()
		{
			return 2;
		}
	}
}
