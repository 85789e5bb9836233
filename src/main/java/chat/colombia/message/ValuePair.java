/*
 * Pairs a text label with an Integer value; getValue unboxes it, so a null value throws there.
 */
package chat.colombia.message;

public class ValuePair
{
	private String label;
	private Integer value;

	public ValuePair(String label, Integer value)
	{
		this.label = label;
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public String getLabel()
	{
		return label;
	}
}
