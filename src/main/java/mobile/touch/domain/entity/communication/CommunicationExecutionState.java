/*
 * Maps the six communication execution states to the codes 1 to 6 and back. A static block fills
 * the lookup map from every constant at class load.
 */
package mobile.touch.domain.entity.communication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommunicationExecutionState
{
	Realized(1),
	InProgress(2),
	NotRealized(3),
	Future(4),
	NotStarted(5),
	Completed(6);
	
	private int _value;
	
	/**
	 * Lookup table for CommunicationExecutionState
	 */
	private static final Map<Integer,CommunicationExecutionState> _lookup = new HashMap<Integer,CommunicationExecutionState>();

	static 
	{
		for(CommunicationExecutionState attr : EnumSet.allOf(CommunicationExecutionState.class)) 
		{
			_lookup.put(Integer.valueOf(attr.getValue()), attr);
		}
	}	
	
	private CommunicationExecutionState(int value)
	{
		_value = value;
	}    
	
	/**
	 * Get CommunicationExecutionState from value.
	 */
	public static CommunicationExecutionState getType(int value)
	{
		// Unknown codes such as 0 or 7 are not in the map and return null, while getType(4)
		// returns Future.
		return _lookup.get(Integer.valueOf(value));
	}
	
	public int getValue()
	{
		return _value;
	}
}
