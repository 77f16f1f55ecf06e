/*
 * Enumerates the tab presentation styles, each bound to a fixed integer code. A static map, built
 * once at class initialization, lets getType turn a code back into its constant and returns null
 * for an unmapped code.
 */
package zallatia.controls.tab;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TabsStyle
{
    Unknown(0),
    Normal(1),
    Hidden(2),
    Circles(3),
    ToggleButtons(4),
    BottomTabs(5),
    ActionBarTabs(6),
    DropDownListOnActionBar(7);

    private int _value;
    TabsStyle(int value)
    {
        _value = value;
    }

    private static final Map<Integer, TabsStyle> _lookup = new HashMap<>();

    static {
        for (TabsStyle attr : EnumSet.allOf(TabsStyle.class))
            _lookup.put(attr.getValue(), attr);
    }

    public int getValue()
    {
        return this._value;
    }

    public static TabsStyle getType(int index)
    {
        return _lookup.get(index);
    }
}
