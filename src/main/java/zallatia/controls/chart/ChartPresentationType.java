/*
 * Maps the three presentation modes ListAndChart, OnlyList and OnlyChart to integer codes and
 * back. The static lookup table is filled from every constant when the enum loads.
 */
package zallatia.controls.chart;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ChartPresentationType {
    ListAndChart(0),
    OnlyList(1),
    OnlyChart(2);

    private int _value;

    ChartPresentationType(int value) {
        _value = value;
    }

    private static final Map<Integer, ChartPresentationType> _lookup =
            new HashMap<Integer, ChartPresentationType>();

    static {
        for (ChartPresentationType attr : EnumSet.allOf(ChartPresentationType.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Returns null for a code that has no constant, for example 3.
     */
    public static ChartPresentationType getType(int value) {
        ChartPresentationType result = _lookup.get(value);

        return result;
    }

    public int getValue() {
        return _value;
    }
}
