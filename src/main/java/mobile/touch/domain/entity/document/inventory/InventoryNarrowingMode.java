/*
 * Pairs the inventory narrowing modes with the integer codes 1 to 3 and converts a code back to
 * its mode.
 */
package mobile.touch.domain.entity.document.inventory;

public enum InventoryNarrowingMode
{
	NoNarrow(1),
	NarrowToState(2),
	NarrowToStateWithAdding(3);
	
	private int _value;
	
	private InventoryNarrowingMode(int value)
	{
		_value = value;
	}
	
	/**
	 * Scans the constants in declaration order, stops at the first match and returns null if none
	 * matches.
	 */
	public static InventoryNarrowingMode getType(int value)
	{
		InventoryNarrowingMode result = null;
		
		int size = InventoryNarrowingMode.values().length;
		for (int i=0; (i<size) && (result == null); i++)
		{
			InventoryNarrowingMode tmp = InventoryNarrowingMode.values()[i];
			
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
