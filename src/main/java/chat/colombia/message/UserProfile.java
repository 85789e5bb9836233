/*
 * Plain holder for one user's profile data: a nickname, picture, location, gender, status, free
 * text, terms, origin, since, age and emoticon as strings, plus a number. Each field is public and
 * also has a getter and a setter, so callers may use either. Nothing is checked or defaulted, so
 * unset strings stay null and the number stays 0.
 */
package chat.colombia.message;

public class UserProfile
{
	public String nick;
	public String pic;
	public String country;
	public String city;
	public String gender;
	public String status;
	public String info;
	public String terms;
	public String origin;
	public String since;
	/**
	 * Kept as text, so any string is accepted here.
	 */
	public String age;
	public String emoticon;
	public int number;

	public String getNick()
	{
		return nick;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public void setNick(String nick)
	{
		this.nick = nick;
	}

	public String getPic()
	{
		return pic;
	}

	public void setPic(String pic)
	{
		this.pic = pic;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getGender()
	{
		return gender;
	}

	public void setGender(String gender)
	{
		this.gender = gender;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public String getTerms()
	{
		return terms;
	}

	public void setTerms(String terms)
	{
		this.terms = terms;
	}

	public int getNumber()
	{
		return number;
	}

	public void setOrigin(String origin)
	{
		this.origin = origin;
	}

	public String getOrigin()
	{
		return origin;
	}

	public void setSince(String since)
	{
		this.since = since;
	}

	public String getSince()
	{
		return since;
	}

	public void setAge(String age)
	{
		this.age = age;
	}

	public String getAge()
	{
		return age;
	}

	public void setEmoticon(String emoticon)
	{
		this.emoticon = emoticon;
	}

	public String getEmoticon()
	{
		return emoticon;
	}
}
