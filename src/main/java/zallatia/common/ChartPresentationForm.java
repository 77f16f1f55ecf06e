package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps chart drawing forms to integer codes and back through a lookup filled once from all
 * constants; getType(1) gives Bar, and an unknown code such as 3 gives null.
 */
public enum ChartPresentationForm {
    None(-1),
    Line(0),
    Bar(1);

    private int _value;
    private static final Map<Integer, ChartPresentationForm> _lookup = new HashMap<Integer, ChartPresentationForm>();

    static {
        for (ChartPresentationForm attr : EnumSet.allOf(ChartPresentationForm.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }


    private ChartPresentationForm(int i) {
        _value = i;
    }

    public int getValue() {
        return _value;
    }

    public static ChartPresentationForm getType(int i) {
        ChartPresentationForm result = _lookup.get(i);
        return result;
    }

}
