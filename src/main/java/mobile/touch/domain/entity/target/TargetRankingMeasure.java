/*
 * Maps stored integer codes to ranking measures, building a lookup from every constant's value
 * when the class loads.
 */
package mobile.touch.domain.entity.target;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TargetRankingMeasure
{
    Unknown(0),
    Percent(1),
    Value(2);

    private int _value;
    private static final Map<Integer, TargetRankingMeasure> _lookup = new HashMap<Integer, TargetRankingMeasure>();

    static
    {
        for (TargetRankingMeasure attr : EnumSet.allOf(TargetRankingMeasure.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    TargetRankingMeasure(int value)
    {
        this._value = value;
    }

    /**
     * Codes not in the lookup map to Unknown, so getType(5) returns Unknown rather than null.
     */
    public static TargetRankingMeasure getType(int value)
    {
        TargetRankingMeasure result = _lookup.get(value);

        if (result == null)
        {
            result = Unknown;
        }

        return result;
    }

    public int getValue()
    {
        return this._value;
    }
}
