/*
 * Maps stored integer codes to planner period views through a lookup built once when the enum is
 * loaded.
 */
package zallatia.controls.planner;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PlannerPeriodViewType
    {
    Daily(0), Weekly(1), Monthly(2);

    private static final Map<Integer, PlannerPeriodViewType> _lookup = new HashMap<Integer, PlannerPeriodViewType>();
    static
	{
	for (PlannerPeriodViewType attr : EnumSet.allOf(PlannerPeriodViewType.class))
	    {
	    _lookup.put(attr.getValue(), attr);
	    }
	}
    private int _value;

    PlannerPeriodViewType(int value)
	{
	this._value = value;
	}

    public static PlannerPeriodViewType getType(int value)
	{
	PlannerPeriodViewType result = _lookup.get(value);
	// Any unknown code falls back to Daily, so getType(7) returns Daily.
	return result == null ? Daily : result;
	}

    public int getValue()
	{
	return _value;
	}

    }
