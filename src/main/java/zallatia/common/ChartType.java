/*
 * Maps chart kinds to integer codes with a reverse lookup built in the static block; getType(2)
 * gives Pie, while a code outside -1 to 3 gives null rather than Unknown.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChartType {
    Unknown(-1),
    LineBar(0),            // zwykla z linia barem
    Incremental(1),        // z wieloma barami
    Pie(2),               // kolowy
    List(3);              // listy wykonywanych prac

    private int _value;
    private static final Map<Integer, ChartType> _lookup = new HashMap<>();

    static {
        for (ChartType attr : EnumSet.allOf(ChartType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }


    private ChartType(int i) {
        _value = i;
    }

    public int getValue() {
        return _value;
    }

    public static ChartType getType(int i) {
        ChartType result = _lookup.get(i);
        return result;
    }

}
