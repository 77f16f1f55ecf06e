/*
 * Maps the integer codes 0 to 2 to survey models through a lookup filled once in the static block.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveyModel
{
	Unknown(0),
	Standard(1),
	Transitory(2); 
	
	private int _value;
	private static final Map<Integer, SurveyModel> _lookup = new HashMap<Integer, SurveyModel>();
	static
	{
		for (SurveyModel type : EnumSet.allOf(SurveyModel.class))
		{
			_lookup.put(type.getValue(), type);
		}
	}
	
	private SurveyModel(int type)
	{
		_value = type;
	}
	
	/**
	 * Unmapped codes fall back to Unknown; for example getType(5) returns Unknown, never null.
	 */
	public static SurveyModel getType(int type)
	{
	    SurveyModel result = _lookup.get(type);
	    if(result == null)
	    {
	    	result = Unknown;
	    } 
	    
	    return result;
	}
	
	public int getValue()
	{
		return _value;
	}
	
}
