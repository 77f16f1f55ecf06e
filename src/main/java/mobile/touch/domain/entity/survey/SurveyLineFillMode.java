/*
 * Maps the integer codes 0 to 2 to line fill modes through a lookup built once in the static
 * block.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveyLineFillMode
{
	Unknown(0), 
	Automatic(1),
	Manual(2);
	
	private int _type;
	private static final Map<Integer, SurveyLineFillMode> _lookup = new HashMap<Integer, SurveyLineFillMode>();
	static 
	{
		for (SurveyLineFillMode type : EnumSet.allOf(SurveyLineFillMode.class))
		{
			_lookup.put(type.getType(), type);
		}
	}
	
	private SurveyLineFillMode(int type)
	{
		this._type = type;
	}
	
	/**
	 * Any unmapped code falls back to Unknown, for example getType(7) returns Unknown rather than
	 * null.
	 */
	public static SurveyLineFillMode getType(int type)
	{
	    SurveyLineFillMode result = _lookup.get(type);
	    if(result == null)
	    {
	    	result = Unknown;
	    }
	    
	    return result;
	}

	public int getType()
	{
		return _type;
	}
}
