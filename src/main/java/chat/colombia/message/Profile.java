/*
 * Holds one profile card's eight strings, set in the constructor and returned unchanged by the
 * getters. No formatting is applied here, including the age rule.
 */
package chat.colombia.message;

/**
 * A profile card of the social listing. The age is shown after the gender
 * unless it is "Anonimo".
 */
public class Profile
{
	private String nick;
	private String gender;
	private String age;
	private String location;
	private String status;
	private String joinDate;
	private String phrase;
	private String photoUrl;

	public Profile(String nick, String gender, String age, String location, String status,
			String joinDate, String phrase, String photoUrl)
	{
		this.nick = nick;
		this.gender = gender;
		this.age = age;
		this.location = location;
		this.status = status;
		this.joinDate = joinDate;
		this.phrase = phrase;
		this.photoUrl = photoUrl;
	}

	public String getNick()
	{
		return nick;
	}

	public String getGender()
	{
		return gender;
	}

	public String getAge()
	{
		// Returned raw, "Anonimo" included; callers decide whether to show it.
		return age;
	}

	public String getLocation()
	{
		return location;
	}

	public String getStatus()
	{
		return status;
	}

	public String getJoinDate()
	{
		return joinDate;
	}

	public String getPhrase()
	{
		return phrase;
	}

	/**
	 * A URL string as given; nothing here checks it or loads it.
	 */
	public String getPhotoUrl()
	{
		return photoUrl;
	}
}
