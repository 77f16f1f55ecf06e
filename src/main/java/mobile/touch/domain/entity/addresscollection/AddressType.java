/*
 * Pairs each address kind with an integer code, and getType turns a code back into its constant by
 * a linear scan.
 */
package mobile.touch.domain.entity.addresscollection;

public enum AddressType
{
	Geo(1), 
	Tele(2), 
	Email(3), 
	Web(4);

	private int _value;
	
	private AddressType(int value)
	{
		_value = value;
	}
	
	/**
	 * Unknown codes, such as 0 or 5, give null rather than an exception.
	 */
	public static AddressType getType(int value)
	{
		AddressType result = null;
		
		int numberOfTypes = values().length;

		for(int i = 0; i < numberOfTypes && result == null; i++)
		{
			AddressType currentType = values()[i];
			
			if (currentType.getValue() == value)
			{
				result = currentType;
			}
		}
			
		return result;
	}
	
	public int getValue()
	{
		return _value;
	}
}
