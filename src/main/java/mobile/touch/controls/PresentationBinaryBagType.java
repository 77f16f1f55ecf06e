/*
 * Maps each presentation bag type to a fixed integer code and back through a lookup table.
 */
package mobile.touch.controls;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PresentationBinaryBagType
{
    //<editor-fold desc="Private fields">
    ALL(0),
    HTML(1),
    PHOTO(2),
    MULTIMEDIA(3);

    private static final Map<Integer, PresentationBinaryBagType> _lookup = new HashMap<Integer, PresentationBinaryBagType>();
    private int _value;

    /**
     * Fills the lookup table from each constant's code. Two constants with the same code would
     * leave only the later one reachable.
     */
    static
    {
        for (PresentationBinaryBagType attr : EnumSet.allOf(PresentationBinaryBagType.class))
            _lookup.put(attr.getValue(), attr);
    }
    //</editor-fold>

    PresentationBinaryBagType(int value)
    {
        this._value = value;
    }

    //<editor-fold desc="Public methods">
    public static PresentationBinaryBagType getType(int value)
    {
        // Returns null for a code with no constant, so getType(9) gives null and callers must
        // check for it.
        PresentationBinaryBagType result = _lookup.get(value);
        return result;
    }

    public int getValue()
    {
        return this._value;
    }
    //</editor-fold>
}
