/*
 * Maps the integer codes 1 to 4 for inventory document actions to enum constants and back, using a
 * lookup map filled once when the class loads.
 */
package mobile.touch.domain.entity.document.inventory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InventoryDocumentActionType
{
    NoAction(1),
    IncrementState(2),
    DecrementState(3),
    InventoryUpdate(4);
    
    private static final Map<Integer, InventoryDocumentActionType> _lookup
    	= new HashMap<Integer, InventoryDocumentActionType>();
    
    private int _value;
    
    static
    {
        for (InventoryDocumentActionType attr : EnumSet.allOf(InventoryDocumentActionType.class))
        {
        	_lookup.put(attr.getValue(), attr);
        }
    }
    
    private InventoryDocumentActionType(int value)
    {
    	_value = value;
    }
    
    /**
     * Reads the prebuilt map, so any code outside 1 to 4 returns null, which callers must check.
     */
    public static InventoryDocumentActionType getType(int value)
    {
    	return _lookup.get(value);
    }
    
    public int getValue()
    {
    	return _value;
    }
}
