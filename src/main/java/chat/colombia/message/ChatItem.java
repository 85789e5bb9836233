/*
 * Carries a text and a count between Android components as a Parcelable. writeToParcel writes the
 * text and then the count. readFromParcel, reached through CREATOR and the private constructor,
 * reads them back in that same order, so the two methods must always change together.
 */
package chat.colombia.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatItem implements Parcelable
{
	private String text;
	private int count;

	public ChatItem(String text, int count)
	{
		this.text = text;
		this.count = count;
	}

	private ChatItem(Parcel in)
	{
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in)
	{
		text = in.readString();
		count = in.readInt();
	}

	public String getText()
	{
		return text;
	}

	public int getCount()
	{
		return count;
	}

	public static final Creator<ChatItem> CREATOR = new Creator<ChatItem>()
	{
		public ChatItem createFromParcel(Parcel in)
		{
			return new ChatItem(in);
		}

		public ChatItem[] newArray(int size)
		{
			return new ChatItem[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(text);
		dest.writeInt(count);
	}
}
