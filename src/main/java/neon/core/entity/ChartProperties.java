/*
 * Holds a mutable map from string keys to integer colour values, and the map starts out empty.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;

import java.util.HashMap;
import java.util.Map;

public class ChartProperties 
{
	private static final Entity _entity = EntityType.ChartProperties.getEntity();
	
	private Map<String, Integer> _columnColors;
	
	public ChartProperties() 
	{
		_columnColors = new HashMap<String, Integer>();
	}
	
	public Map<String, Integer> getColumnColors()
	{
		// The live map is returned, so a caller that changes it changes this object. After
		// setColumnColors(null) this returns null.
		return _columnColors;
	}
	
	public void setColumnColors(Map<String, Integer> columnColors)
	{
		_columnColors = columnColors;
	}
}
