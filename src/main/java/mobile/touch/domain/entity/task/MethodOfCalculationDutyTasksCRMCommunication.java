/*
 * Enumerates three calculation methods with ids 1 to 3 and resolves ids to constants through a map
 * that the static initializer fills from every constant.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MethodOfCalculationDutyTasksCRMCommunication
{
	Realized(1),
	CurrentCommunication(2),
	IsObligatory(3);


	private static final Map<Integer, MethodOfCalculationDutyTasksCRMCommunication> _lookup = new HashMap<Integer, MethodOfCalculationDutyTasksCRMCommunication>();
	
	static 
    {
        for (MethodOfCalculationDutyTasksCRMCommunication attr : EnumSet.allOf(MethodOfCalculationDutyTasksCRMCommunication.class))
        {
        	_lookup.put(attr.getValue(), attr);
        }
    }

    private MethodOfCalculationDutyTasksCRMCommunication(int value)
    {
    	_value = value;
    }

    /**
     * An id with no constant, for example 0 or 4, returns null, so results need a null check
     * before use.
     */
    public static MethodOfCalculationDutyTasksCRMCommunication getType(int value)
    {
    	return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }

    private int _value;
}
