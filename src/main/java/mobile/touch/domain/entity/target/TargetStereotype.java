/*
 * Maps stored integer codes to target stereotypes through a lookup filled once from every
 * constant.
 */
package mobile.touch.domain.entity.target;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TargetStereotype
{
    Target(1),
    KPI(2);

    private int _value;
    private static final Map<Integer, TargetStereotype> _lookup = new HashMap<Integer, TargetStereotype>();

    static
    {
        for (TargetStereotype attr : EnumSet.allOf(TargetStereotype.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    TargetStereotype(int value)
    {
        this._value = value;
    }

    /**
     * Unmatched codes fall back to Target, not null, so getType(0) returns Target.
     */
    public static TargetStereotype getType(int value)
    {
    	TargetStereotype result = _lookup.get(value);

        if (result == null)
        {
            result = Target;
        }

        return result;
    }

    public int getValue()
    {
        return this._value;
    }

}
