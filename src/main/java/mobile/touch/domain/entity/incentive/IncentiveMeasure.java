/*
 * Lists the incentive measure kinds, each with a numeric code, and maps a code back to its
 * constant. The static block fills the lookup map once, when the class initializes.
 */
package mobile.touch.domain.entity.incentive;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IncentiveMeasure
{
    IncentiveMeasureNoMeasure(1), IncentiveMeasureCurrency(2), IncentiveMeasurePoints(3),
    IncentiveMeasurePercent(4);

    private static final Map<Integer, IncentiveMeasure> _lookup
            = new HashMap<Integer, IncentiveMeasure>();
    
    static
    {
        for (IncentiveMeasure attr : EnumSet.allOf(IncentiveMeasure.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }
    
    
    private int _value;
    
    
    private IncentiveMeasure(int value)
    {
        this._value = value;
    }
    
    
    /**
     * Unknown codes and null both fall back to `IncentiveMeasureNoMeasure`; for example, 3 gives
     * `IncentiveMeasurePoints` and 9 gives the fallback.
     */
    public static IncentiveMeasure getType(Integer value)
    {
        IncentiveMeasure result = _lookup.get(value);
        
        if (result == null)
        {
            result = IncentiveMeasureNoMeasure;
        }
        
        return result;
    }
    
    
    public int getValue()
    {
        return _value;
    }
}
