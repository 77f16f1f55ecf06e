/*
 * Maps each window type to a fixed integer code and back. The static block fills a lookup table
 * keyed by each constant's code, and getType resolves a code through it, falling back to Unknown
 * when no constant carries that code.
 */
package mobile.touch.core.activity;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typ formatki.
 *
 */
public enum ActivityType 
{
	ChooseBarcodeScanner(-5),
	BarcodeScanner(-4),
	MapActivity(-3),	
    ContainerDialog(-2),
    Container(-1),
    Unknown(0),
    SplashScreen(1),
    Login(2),
    Error(3),
    SystemClockGuard(4),
    PrintWindow(5),
    PrinterSettings(6),
    PrinterDiscoverer(7),
    HTMLWindow(8),
    EmergencyDispatchWindow(9);
  	
    private int _value;	
	
    /**
     * Filled once in the static block below; the codes are distinct, so no entry overwrites
     * another.
     */
    private static final Map<Integer, ActivityType> _lookup = new LinkedHashMap<Integer, ActivityType>();

	static 
	{
	     for (ActivityType attr : EnumSet.allOf(ActivityType.class))
	     {
	          _lookup.put(attr.getValue(), attr);
	     }
	} 
	
	private ActivityType(int value)
	{
		this._value = value;
	}
	
	/**
	 * Typ formatki z enuma.
	 * 
	 * @param value Wartość.
	 */
	public static ActivityType getType(int value)
	{
		ActivityType result = _lookup.get(value);
		
		// Example: getType(42) finds no entry and returns Unknown, whose code is 0.
		if (result == null)
			result = ActivityType.Unknown;
		
		return result;
	}

	/**
	 * Wartość.
	 */
	public int getValue()
	{
		return this._value;
	}
}
