/*
 * Maps each progress display style to a fixed integer code and back, using a static map filled
 * once at class load so that getType resolves a code by lookup.
 */
package zallatia.controls.wizard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ProgressVisualizationType
{
	Bar(0),
	Pie(1),
	Speedometer(2),
	Shield(3);
	
    private int _value;
	
	private static final Map<Integer, ProgressVisualizationType> _lookup = new HashMap<Integer, ProgressVisualizationType>();
    static
    {
        // Runs after every constant is constructed, so getValue already returns each code here.
        for (ProgressVisualizationType attr : EnumSet.allOf(ProgressVisualizationType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }
	
    /**
     * Konstruktor.
     * @param value Wartosc wyliczenia.
     */
    ProgressVisualizationType(int value)
	{
		_value = value;
	}
    
	/**
	 * Zwraca dane wyliczenie na podstawie wartosci.
	 * @param value Wartosc wyliczenia.
	 * @return Wyliczenie.
	 */
	public static ProgressVisualizationType getType(int value)
	{
		// Yields null for codes outside 0 to 3, e.g. getType(1) gives Pie, getType(4) gives null.
		ProgressVisualizationType result = _lookup.get(value);
		
		return result;
	}
    
    public int getValue()
	{
		return _value;
	}
}
