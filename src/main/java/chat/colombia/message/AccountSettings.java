/*
 * Immutable holder of profile strings: every field is final and set once in the constructor, and
 * each getter returns its field unchanged. All values stay as text, so age and condition are never
 * parsed or validated here.
 */
package chat.colombia.message;

/**
 * An account's profile as the web API returns it (cuenta.php) and the profile form sends it.
 */
public class AccountSettings
{
	private final String country;
	private final String city;
	private final String sex;
	/**
	 * Age stays text, so a value such as "25" or an empty string passes through as given.
	 */
	private final String age;
	private final String photo;
	private final String maritalStatus;
	private final String phrase;
	private final String emoticon;
	private final String condition;

	/**
	 * Arguments come in the same order as the profile fields, and none is checked for null.
	 */
	public AccountSettings(String nick, String country, String city, String sex, String age, String photo,
			String maritalStatus, String phrase, String emoticon, String condition)
	{
		this.country = country;
		this.city = city;
		this.sex = sex;
		this.age = age;
		this.photo = photo;
		this.maritalStatus = maritalStatus;
		this.phrase = phrase;
		this.emoticon = emoticon;
		this.condition = condition;
	}

	public String getCountry()
	{
		return country;
	}

	public String getCity()
	{
		return city;
	}

	public String getSex()
	{
		return sex;
	}

	public String getAge()
	{
		return age;
	}

	public String getPhoto()
	{
		return photo;
	}

	public String getMaritalStatus()
	{
		return maritalStatus;
	}

	public String getPhrase()
	{
		return phrase;
	}

	public String getEmoticon()
	{
		return emoticon;
	}

	/**
	 * "usuario" when the profile is shown to others, "off" when its owner switched it off.
	 */
	public String getCondition()
	{
		return condition;
	}
}
