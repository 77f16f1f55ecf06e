/*
 * Three synchronization directions, each tied to a fixed integer code. A static map is built once
 * when the class loads so that a stored code can be turned back into its constant.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveySectionEntrySynchronizationDirection
{
    ToSurvey(1),
    FromSurvey(2),
    InBothDirections(3);

    private static final Map<Integer, SurveySectionEntrySynchronizationDirection> _lookup = new HashMap();
    private int _value;

    static
    {
        for(SurveySectionEntrySynchronizationDirection attr : EnumSet.allOf(SurveySectionEntrySynchronizationDirection.class))
            _lookup.put(attr.getValue(), attr);
    }

    private SurveySectionEntrySynchronizationDirection(int value)
    {
        this._value = value;
    }

    /**
     * Returns null for any code other than 1, 2 or 3.
     */
    public static SurveySectionEntrySynchronizationDirection getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue() { return _value; }
}
