/*
 * Maps the two communication directions to the codes 0 and 1 and back. The static block fills a
 * HashMap from every constant once at class load, so getType is a single lookup.
 */
package mobile.touch.domain.entity.communication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommunicationDirection
{
	Incoming(0),
	Outgoing(1);
	
	private int _value;
	
	/**
	 * Lookup table for CommunicationDirection
	 */
	private static final Map<Integer,CommunicationDirection> _lookup = new HashMap<Integer,CommunicationDirection>();

	static 
	{
		for(CommunicationDirection attr : EnumSet.allOf(CommunicationDirection.class)) 
		{
			_lookup.put(Integer.valueOf(attr.getValue()), attr);
		}
	}	
	
	private CommunicationDirection(int value)
	{
		_value = value;
	}    
	
	/**
	 * Get CommunicationDirection from value.
	 */
	public static CommunicationDirection getType(int value)
	{
		// A code outside 0 and 1 is absent from the map and yields null, for example getType(2).
		return _lookup.get(Integer.valueOf(value));
	}
	
	public int getValue()
	{
		return _value;
	}
}
