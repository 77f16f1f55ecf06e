/*
 * Maps the integer codes 1 and 2 to the Survey and MatrixRow source levels, and maps levels back
 * to their codes.
 */
package mobile.touch.domain.entity.activity;

import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ActivitySourceLevel
{
    Survey(1),
    MatrixRow(2);

    private int _value;
    private static final Map<Integer,ActivitySourceLevel> _lookup = new HashMap<Integer,ActivitySourceLevel>();

    /**
     * Filled once when the enum loads; getType returns null for an unknown or null code.
     */
    static
    {
        for (ActivitySourceLevel attr : EnumSet.allOf(ActivitySourceLevel.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    ActivitySourceLevel(int value)
    {
        _value = value;
    }

    @Nullable
    public static ActivitySourceLevel getType(Integer value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
