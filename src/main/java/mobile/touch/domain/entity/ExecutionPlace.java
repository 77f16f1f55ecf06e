/*
 * Codes for where execution can happen relative to communication, with a reverse lookup from code
 * to constant.
 */
package mobile.touch.domain.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExecutionPlace {
	
	Unknown(0),
	InCommunication(1),
	BeyondCommunication(2),
	InAndBeyondCommunication(3),
	NoExecutionPossible(4);

	private static final Map<Integer, ExecutionPlace> _lookup = new HashMap<Integer, ExecutionPlace>();
	
	/**
	 * Runs after the constants exist and fills the map once, so getType is a single hash lookup.
	 */
	static
	{
		for (ExecutionPlace attr : EnumSet.allOf(ExecutionPlace.class))
		{
			_lookup.put(attr.getValue(), attr);
	    }
	}
	
	private int _value;
	
	private ExecutionPlace(int value)
	{
		_value = value;
	}

	/**
	 * Any unmapped code falls back to Unknown; for example, 7 gives Unknown rather than null.
	 */
	public static ExecutionPlace getType(int value)
    {
		ExecutionPlace attributeTypeValue = _lookup.get(value);
		
		if (attributeTypeValue == null)
		{
			attributeTypeValue = ExecutionPlace.Unknown;
		}
		
        return attributeTypeValue;
    }
	
	public int getValue()
	{
		return _value;
	}
}
