/*
 * Mutable holder of a week day's id, name, abbreviation and date. Each field stays null until set,
 * and no value is validated.
 */
package zallatia.controls.maps;

import zallatia.common.Date;

public class WeekDay
{
	private Integer _id;
	private String _name;
	private String _abbreviation;
	private Date _date;

	public Integer getId()
	{
		return _id;
	}

	public void setId(Integer id)
	{
		_id = id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getAbbreviation()
	{
		return _abbreviation;
	}

	public void setAbbreviation(String abbreviation)
	{
		_abbreviation = abbreviation;
	}

	public void setDate(Date date)
	{
		_date = date;
	}
}
