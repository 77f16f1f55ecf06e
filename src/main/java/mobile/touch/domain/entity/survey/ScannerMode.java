/*
 * Maps the integer codes 1 to 3 to scanner modes through a lookup table built once when the enum
 * loads. getValue(int) never returns null: an unknown code such as 0 or 4 falls back to
 * ONLY_MANUAL. getValue() returns a constant's own code.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ScannerMode
{
    ONLY_MANUAL(1),
    SCANNER_AND_MANUAL(2),
    ONLY_SCANNER(3);

    private static final Map<Integer, ScannerMode> _lookup = new HashMap<Integer, ScannerMode>();

    static
    {
        for (ScannerMode attr : EnumSet.allOf(ScannerMode.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    public static ScannerMode getValue(int value)
    {
        ScannerMode result = _lookup.get(value);

        if (result == null)
        {
            result = ONLY_MANUAL;
        }

        return result;
    }

    private int _type;

    ScannerMode(int type)
    {
        _type = type;
    }

    public int getValue()
    {
        return _type;
    }
}
