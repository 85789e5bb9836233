/*
 * Holds one chat line with an optional sender prefix, a group number, and an optional icon and
 * text colour, and renders it as a styled SpannableString. buildText lays out the icon space, the
 * prefix and the text converted by TextConverter and MessageFormatter. It then adds spans for the
 * prefix colour or rounded background, the icon and the text colour. The result is cached in
 * styledText, so setIconRes and setTextColor only show if they are called before the first
 * buildText. getNameColor picks the prefix colour from NICK_COLORS by a character sum, so a given
 * prefix always gets the same colour.
 */
package chat.colombia.message;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import chat.colombia.prefs.AppSettings;
import chat.colombia.ui.IconSpan;
import chat.colombia.ui.MessageFormatter;
import chat.colombia.ui.RoundedBackgroundSpan;
import chat.colombia.ui.TextConverter;

import java.io.Serializable;

public class ChatMessage implements Serializable
{
	/**
	 * Opaque ARGB colours that getNameColor indexes by the sum of the prefix's characters.
	 */
	private static final int[] NICK_COLORS =
			{
					0xFFFF6D00,
					0xFFD500F9,
					0xFFF44336,
					0xFF9C27B0,
					0xFF673AB7,
					0xFF2962FF,
					0xFF0D47A1,
					0xFFE37300,
					0xFF4CAF50,
					0xFF00838F,
					0xFF7C4DFF,
					0xFFD500F9,
					0xFF00B0FF,
					0xFF3F51B5,
					0xFF827717,
					0xFFEF6C00,
					0xFFF57C00,
					0xFFB30F0F,
					0xFFE040FB,
			};
	/**
	 * Neither this nor styledText can be serialized, so a deserialized copy has them null and
	 * buildText makes them again.
	 */
	transient AppSettings settings;
	private final String text;
	private final String prefix;
	/**
	 * -1 means unset, and hasTextColor tests for it, so a colour whose int value is -1
	 * (0xFFFFFFFF) is treated as no colour.
	 */
	private int textColor = -1;
	private int group = -1;
	private transient SpannableString styledText;
	/**
	 * -1 means no icon; hasIcon and buildText both rely on that.
	 */
	private int iconRes = -1;

	public ChatMessage(String text)
	{
		this(text, null, 0);
	}

	public ChatMessage(String text, String prefix)
	{
		this(text, prefix, 0);
	}

	public ChatMessage(String text, int group)
	{
		this(text, null, group);
	}

	public ChatMessage(String text, String prefix, int group)
	{
		this.text = text;
		this.prefix = prefix;
		this.group = group;
	}

	@SuppressWarnings( "deprecation" )
	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	private static Drawable loadDrawable(Context ctx, int id)
	{
		// From Lollipop on, the theme-aware getDrawable overload is used; older releases fall back
		// to the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return ctx.getResources().getDrawable(id, ctx.getTheme());
		}
		else
		{
			return ctx.getResources().getDrawable(id);
		}
	}

	/**
	 * Layout is [two spaces for the icon][prefix + two spaces][converted text]. The span offsets
	 * below depend on this order.
	 */
	public SpannableString buildText(Context context)
	{
		// Built once and then cached; later calls return the same object even if the settings or
		// colours have changed since.
		if (styledText == null)
		{
			if (settings == null)
				settings = new AppSettings(context);

			String prefixText = "", leftText = "";

			if (hasIcon())
				leftText += "  ";

			if (hasPrefix())
			{
				prefixText += prefix + "  ";
			}

			// The icon takes two leading spaces and the prefix is followed by two spaces; e.g.
			// icon plus prefix "ana" gives "  ana  ", seven characters before the text.
			styledText = new SpannableString(leftText + prefixText);

			SpannableString lineText = MessageFormatter.format(TextConverter.convert(text, context));

			// Concatenation keeps the spans MessageFormatter put on the text; the prefix and icon
			// spans are added afterwards to the combined string.
			styledText = new SpannableString(TextUtils.concat(styledText, lineText));

			if (hasPrefix())
			{
				// The prefix span skips the icon spaces and its own trailing spaces; with an icon
				// and prefix "ana" it covers indices 2 to 5.
				int prefixStartIndex = leftText.length();
				int prefixEndIndex = prefixStartIndex + prefix.length();

				if (!settings.isSenderBackground())
				{
					styledText.setSpan(new ForegroundColorSpan(getNameColor()),
							prefixStartIndex, prefixEndIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledText.setSpan(new StyleSpan(Typeface.BOLD),
							prefixStartIndex, prefixEndIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					// A 5 dp corner radius in pixels; at density 2.0 this is 10.
					final int radius = (int) (context.getResources().getDisplayMetrics().density * 5f);

					styledText.setSpan(new RoundedBackgroundSpan(getNameColor(), Color.WHITE, radius),
							prefixStartIndex, prefixEndIndex,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			if (hasIcon())
			{
				Drawable d = loadDrawable(context, iconRes);

				// The icon span covers only the first of the two leading spaces.
				styledText.setSpan(new IconSpan(d), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// With a prefix, the colour starts after prefix.length() + 2 characters; without one,
			// it covers the whole line.
			if (hasTextColor())
			{
				if (hasPrefix())
					styledText.setSpan(new ForegroundColorSpan(textColor), prefix.length() + 2, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				else
					styledText.setSpan(new ForegroundColorSpan(textColor), 0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		return styledText;
	}

	public void setIconRes(int icon)
	{
		this.iconRes = icon;
	}

	public boolean hasPrefix()
	{
		return prefix != null;
	}

	public void setTextColor(int color)
	{
		this.textColor = color;
	}

	public boolean hasTextColor()
	{
		return textColor != -1;
	}

	public boolean hasIcon()
	{
		return iconRes != -1;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getText()
	{
		return text;
	}

	public int getGroup()
	{
		return group;
	}

	public int getNameColor()
	{
		// Without a prefix, a fixed near-black is returned.
		if (this.prefix == null)
			return 0xFF111111;

		// Sums the prefix's char values; e.g. "ab" gives 97 + 98 = 195, and 195 % 18 = 15, which
		// selects 0xFFEF6C00.
		int sum = 0;
		for (int j = 0; j < prefix.length(); j++)
			sum += prefix.charAt(j);
		final int index = sum % (NICK_COLORS.length - 1);

		return NICK_COLORS[index];
	}
}
