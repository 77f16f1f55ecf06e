/*
 * Pairs each clock change kind with a fixed integer code and resolves a code back to its constant.
 */
package mobile.touch.domain.entity;

public enum ClockChangeType
{
	NoChange(0),
	Authorized(1),
	Unauthorized(2);
	
	private int _value;
	
	private ClockChangeType(int value)
	{
		this._value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	/**
	 * Scans the constants in order and returns the first one whose code matches. A code with no
	 * match, such as 5, yields null.
	 */
	public static ClockChangeType getClockChangeType(int value)
	{
		ClockChangeType clockChangeType = null;
	  	
		for (ClockChangeType tmp : ClockChangeType.values())
		{
	  		if (tmp.getValue() == value)
	  		{
	  			clockChangeType = tmp;
	  			break;
	  		}
	  	}
	  	
		return clockChangeType;
	}
}
