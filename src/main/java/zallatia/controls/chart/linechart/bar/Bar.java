/*
 * Holds one bar's data and drawing state: a color, an optional item id, a name, a float value, and
 * a Path with a Region. It only stores and returns these through plain accessors, with no checks.
 */
package zallatia.controls.chart.linechart.bar;

import android.graphics.Path;
import android.graphics.Region;

public class Bar
{
	private int _color;
	/**
	 * Boxed so that an item id can be absent; getItemId returns null until setItemId is given a
	 * value.
	 */
	private Integer _itemId;
	private String _name;
	private Path _path;
	private Region _region;
	private float _value;
	
	public int getColor()
	{
		return _color;
	}

	public void setColor(int color)
	{
		_color = color;
	}
	
	public Integer getItemId()
	{
		return _itemId;
	}

	public void setItemId(Integer itemId)
	{
		this._itemId = itemId;
	}
	
	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}
	
	public Path getPath()
	{
		return _path;
	}
	
	public void setPath(Path path)
	{
		this._path = path;
	}
	
	public Region getRegion()
	{
		return _region;
	}
	
	public void setRegion(Region region)
	{
		_region = region;
	}
	
	public float getValue()
	{
		return _value;
	}
	
	public void setValue(float value)
	{
		_value = value;
	}
}
