/*
 * Plain holder of a page button's values. The fields use boxed types, so any of them can be null,
 * and the getters pass that through.
 */
package chat.colombia.message;

/**
 * One page button of the social listing: its number, whether it is the page shown, and its label.
 */
public class PageInfo
{
	private Integer page;
	private Boolean state;
	private String label;

	public PageInfo(Integer page, Boolean state, String label)
	{
		this.page = page;
		this.state = state;
		this.label = label;
	}

	public Integer getPage()
	{
		return page;
	}

	public Boolean getState()
	{
		return state;
	}

	public String getLabel()
	{
		return label;
	}
}
