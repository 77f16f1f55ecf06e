/*
 * Maps chart axis kinds to integer codes and back; the static block fills a lookup from every
 * constant's code, so getType returns null for any code that no constant carries.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AxisType {
    None(-1),
    AxisX(0),
    AxisY(1),
    AxisY2(2);

    private int _value;
    private static final Map<Integer, AxisType> _lookup = new HashMap<Integer, AxisType>();

    static {
        for (AxisType attr : EnumSet.allOf(AxisType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }


    private AxisType(int i) {
        _value = i;
    }

    public int getValue() {
        return _value;
    }

    /**
     * For example getType(1) gives AxisY, while getType(5) gives null.
     */
    public static AxisType getType(int i) {
        AxisType result = _lookup.get(i);
        return result;
    }

}
