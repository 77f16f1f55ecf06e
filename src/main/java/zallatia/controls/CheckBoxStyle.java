/*
 * Names the three drawable sets a CheckBox can use and maps their stored integer codes back to
 * constants.
 */
package zallatia.controls;

import zallatia.common.exception.LibraryException;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum CheckBoxStyle
{
    Dark(0),
    Light(1),
    Old(2);

    private static final Map<Integer, CheckBoxStyle> _lookup = new LinkedHashMap<Integer, CheckBoxStyle>();

    static
    {
        for (CheckBoxStyle attr : EnumSet.allOf(CheckBoxStyle.class))
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    private CheckBoxStyle(int value)
    {
        _value = value;
    }

    /**
     * An unmapped code falls back to Light. For example, getType(7) gives Light, although CheckBox
     * itself starts with Dark.
     */
    public static CheckBoxStyle getType(int value) throws LibraryException
    {
        CheckBoxStyle result = _lookup.get(value);

        if(result == null)
            result = CheckBoxStyle.Light;

        return result;
    }

    public String getName()
    {
        return toString();
    }

    public int getValue()
    {
        return _value;
    }
}
