/*
 * Pairs the modes for verifying inventory state with the integer codes 1 to 3 and converts a code
 * back to its mode.
 */
package mobile.touch.domain.entity.document.inventory;

public enum InventoryStateVerificationMode
{
	NoVerification(1),
	Lock(2),
	Information(3);
	
	private int _value;
	
	private InventoryStateVerificationMode(int value)
	{
		_value = value;
	}
	
	/**
	 * Searches the constants linearly and ends the loop as soon as one matches; an unknown code
	 * returns null.
	 */
	public static InventoryStateVerificationMode getType(int value)
	{
		InventoryStateVerificationMode result = null;
		
		InventoryStateVerificationMode[] values = InventoryStateVerificationMode.values();
		int size = values.length;
		for (int i=0; (i<size) && (result == null); i++)
		{
			InventoryStateVerificationMode tmp = values[i];
			
			if (tmp.getValue() == value)
			{
				result = tmp;
			}
		}
		
		return result;
	}

	public int getValue()
	{
		return _value;
	}
}
