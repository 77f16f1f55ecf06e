/*
 * Maps stored integer codes to target composition cell types through a lookup table filled once
 * when the enum loads.
 */
package mobile.touch.domain.entity.target;

import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeracja typów komórój kompozycji targeta
 */
public enum TargetComponentType
{
    Fulfilling(1), //spełnienie

    Unfulfilling(2); //niespełnienie

    //lookup
    private static final Map<Integer, TargetComponentType> _lookup = new HashMap<>();

    static
    {
        for (TargetComponentType attr : EnumSet.allOf(TargetComponentType.class))
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    TargetComponentType(int value)
    {
        _value = value;
    }

    /**
     * Returns null for codes other than 1 and 2, as there is no Unknown fallback here.
     */
    public static @Nullable TargetComponentType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
