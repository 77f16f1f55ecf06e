/*
 * Integer-coded choice among Percent, Value and None, with a lookup from code to constant built
 * when the enum loads.
 */
package zallatia.controls.chart;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChartValuePresentation {
    Percent(0),
    Value(1),
    None(2);

    private int _value;

    ChartValuePresentation(int value) {
        _value = value;
    }

    private static final Map<Integer, ChartValuePresentation> _lookup =
            new HashMap<Integer, ChartValuePresentation>();

    static {
        for (ChartValuePresentation attr : EnumSet.allOf(ChartValuePresentation.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * An unknown code yields null rather than an exception.
     */
    public static ChartValuePresentation getType(int value) {
        ChartValuePresentation result = _lookup.get(value);

        return result;
    }

    public int getValue() {
        return _value;
    }
}
