/*
 * Maps the integer codes 1 to 3 for when an inventory log is created to enum constants and back,
 * through a map filled by a static block at class load.
 */
package mobile.touch.domain.entity.document.inventory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum InventoryLogCreationMoment
{
    Always(1),
	Never(2),
	WhileChangingStatus(3);

	private static final Map<Integer, InventoryLogCreationMoment> _lookup
		= new HashMap<Integer, InventoryLogCreationMoment>();
	
	private int _value;
	
    static
    {
        for (InventoryLogCreationMoment attr : EnumSet.allOf(InventoryLogCreationMoment.class))
        {
        	_lookup.put(attr.getValue(), attr);
        }
    }
	
    private InventoryLogCreationMoment(int value)
    {
    	_value = value;
    }
	
    /**
     * Any code without a matching constant gives null rather than an exception.
     */
    public static InventoryLogCreationMoment getType(int value)
    {
    	return _lookup.get(value);
    }
    
    public int getValue()
    {
    	return _value;
    }
}
