/*
 * Enumerates how often an action may be performed, tying each mode to a numeric id from 1 to 7,
 * with a static map from id to constant.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ActionMultiplicityMode
{
	Once(1),
	OnceWithinTheScheduleLine(2),
	Multiple(3),
	OnceEffective(4),
	OnceEffectiveWithinTheScheduleLine(5),
	OnceWithinPeriod(6),
	OnceEffectiveWithinPeriod(7);


	private static final Map<Integer, ActionMultiplicityMode> _lookup = new HashMap<Integer, ActionMultiplicityMode>();
	
    static 
    {
        for (ActionMultiplicityMode attr : EnumSet.allOf(ActionMultiplicityMode.class))
        {
        	_lookup.put(attr.getValue(), attr);
        }
    }

    private ActionMultiplicityMode(int value)
    {
    	_value = value;
    }

    public static ActionMultiplicityMode getType(Integer value)
    {
    	ActionMultiplicityMode result = null;

    	// Null and unmapped ids both return null, for example getType(0) or getType(8); there is
    	// no fallback constant.
    	if (value != null)
        {
            result = _lookup.get(value);
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }

    private int _value;
}
