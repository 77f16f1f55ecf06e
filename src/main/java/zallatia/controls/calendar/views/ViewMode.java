package zallatia.controls.calendar.views;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link Enum} to translate the integer param to {@link ViewMode} instance.
 */
public enum ViewMode {

	ListView(0),
	DayView(1),
	WeekView(2),
	MonthView(3);

	private int _value;

	private ViewMode(int value) {
		this._value = value;
	}

	/**
	 * Keyed by getValue(); filled once by the static block when the enum class loads.
	 */
	private static final Map<Integer, ViewMode> _lookup = new HashMap<Integer, ViewMode>();

    static
    {
        for (ViewMode attr : EnumSet.allOf(ViewMode.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Gets the {@link ViewMode} by int value.
     * @param value
     * @return {@link ViewMode} instance
     */
    public static ViewMode getType(int value){
        // Unknown integers fall back to ListView, so getType(9) returns ListView and callers never
        // receive null.
        ViewMode result = _lookup.get(Integer.valueOf(value));
        if(result == null){
            result = ListView;
        }
        return result;
    }

    public int getValue(){
    	return this._value;
    }
}
