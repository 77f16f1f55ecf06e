/*
 * Maps sort modes to fixed integer codes and back, with Unknown as the fallback.
 */
package mobile.touch.controls;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SortMode
{
    //<editor-fold desc="Private fields">
    Unknown(0),
    SortByName(1),
    SortBySequence(2);

    private static final Map<Integer, SortMode> _lookup = new HashMap<Integer, SortMode>();
    private int _value;

    static
    {
        for (SortMode attr : EnumSet.allOf(SortMode.class))
            _lookup.put(attr.getValue(), attr);
    }
    //</editor-fold>

    SortMode(int value)
    {
        this._value = value;
    }

    //<editor-fold desc="Public methods">
    public static SortMode getMode(int value)
    {
        // Unmapped codes fall back to Unknown, so getMode(2) gives SortBySequence and getMode(7)
        // gives Unknown, never null.
        SortMode result = _lookup.get(value);

        if (result == null)
        {
            result = SortMode.Unknown;
        }

        return result;
    }

    public int getValue()
    {
        return this._value;
    }
    //</editor-fold>
}
