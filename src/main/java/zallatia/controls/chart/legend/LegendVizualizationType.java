/*
 * Maps the three legend placements to fixed integer codes and back. A static table built from
 * every constant serves the reverse lookup.
 */
package zallatia.controls.chart.legend;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LegendVizualizationType {

    OnChart(0),
    Hide(1),
    OnWindow(2);

    private int _value;

    private static final Map<Integer, LegendVizualizationType> _lookup = new HashMap<Integer, LegendVizualizationType>();

    static {
        for (LegendVizualizationType attr : EnumSet.allOf(LegendVizualizationType.class))
            _lookup.put(attr.getValue(), attr);
    }

    LegendVizualizationType(int value) {
        this._value = value;
    }

    /**
     * Returns null for a code that matches no constant.
     */
    public static LegendVizualizationType getType(int value) {
        LegendVizualizationType result;
        result = _lookup.get(value);
        return result;
    }

    public int getValue() {
        return _value;
    }
}
