/*
 * Lists the ways a container can be opened, each with a fixed numeric code, and maps a code back
 * to its constant through a table filled once when the enum is initialized. The codes jump from 9
 * to 14 and 19, and getType returns null for any code without a constant, such as 10.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Informuje o tym, jak kontener ma być otwierany.
 */
public enum ContainerOpenType
{
	Modal(1),
	NotModal(2),
	InContainerDuplicate(3),
	InContainerNoDuplicate(4),
	InContainerOnlyIfNotExists(5),
	InContainerRefresh(6),
	InPopover(7),
	InPopoverModal(8),
	MapWindow(9),
	Print(14),
	ModalMultiplicator(19)
	;
	
    private static final Map<Integer, ContainerOpenType> _lookup = new HashMap<Integer, ContainerOpenType>();
	
    static
    {
        for(ContainerOpenType attr : EnumSet.allOf(ContainerOpenType.class))
             _lookup.put(attr.getValue(), attr);
    }

    private int _value;
    
    private ContainerOpenType(int value) 
    {
        _value = value;
    }
    
    /** Pobiera typ otwierania kontenera */
    public static ContainerOpenType getType(int value) 
    {
        ContainerOpenType result = _lookup.get(value);                
        return result;
    }
    
    /** Zwraca wartość liczbową typu otwierania kontenera */
    public int getValue()
    {
    	return _value;
    }
}
