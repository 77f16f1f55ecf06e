/*
 * Pairs the inventory operation types with the integer codes 1 to 3 and converts a code back to
 * its type.
 */
package mobile.touch.domain.entity.document.inventory;

public enum InventoryOperationType
{
	ChangeInventoryState(1),
	CancelLog(2),
	CreateLog(3);
	
	private int _value;
	
	private InventoryOperationType(int value)
	{
		_value = value;
	}
	
	/**
	 * Scans the constants once, stops at the first code match and returns null for an unknown
	 * code.
	 */
	public static InventoryOperationType getType(int value)
	{
		InventoryOperationType result = null;
		
		InventoryOperationType[] values = InventoryOperationType.values();
		int size = values.length;
		for (int i=0; (i<size) && (result == null); i++)
		{
			InventoryOperationType tmp = values[i];
			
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
