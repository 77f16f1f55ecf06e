/*
 * Maps each address origin to a fixed integer code and back; getType scans the constants in
 * declaration order and stops at the first whose code matches.
 */
package mobile.touch.domain.entity.addresscollection;

public enum AddressOrigin
{
	Executor(1), 
	Customer(2), 
	PartyInRelationWithExecutor(3), 
	PartyInRelationWithCustomer(4),
	FeatureParty(5),
	Independent(6);

	private int _value;
	
	private AddressOrigin(int value)
	{
		_value = value;
	}
	
	/**
	 * Returns null when no constant carries the code, for example getType(7) or getType(0).
	 */
	public static AddressOrigin getType(int value)
	{
		AddressOrigin result = null;
		
		int numberOfTypes = values().length;

		for(int i = 0; i < numberOfTypes && result == null; i++)
		{
			AddressOrigin currentType = values()[i];
			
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
