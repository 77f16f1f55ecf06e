package mobile.touch.domain.entity.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps stored integer codes 1 and 2 to discount definition sources.
 */
public enum DiscountSource
{
    /// <summary>
    /// Definicja rabatu pobierana z roli dokumentu oraz warunku.
    /// </summary>
    DocumentRoleAttribute (1),
    /// <summary>
    /// Definicja rabatu pobierana z podstawowych pól nagłówka dokumentu.
    /// </summary>
    DocumentAttribute (2);

    private int _value;
    
    private static final Map<Integer, DiscountSource> _lookup = new HashMap<Integer, DiscountSource>();

    /// <summary>
    /// Konstruktor.
    /// </summary>
    /// <param name="value">Wartość.</param>
    DiscountSource(int value) 
    { 
    	_value = value;
    }
    
	/**
	 * Fills the lookup after all constants exist. A duplicate value would overwrite the earlier
	 * constant.
	 */
	static
	{
		for (DiscountSource attr : EnumSet.allOf(DiscountSource.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	/**
	 * Konwersja wartosci int na enuma. 
	 * @param value int
	 * @return DiscountSource
	 */
	public static DiscountSource getType(Integer value)
	{
		// Gives null for a null argument or an unknown code.
		DiscountSource result = null;
		
		if(value != null)
		{
			result = _lookup.get(value);
		}
		
		return result;
	}

    /**
     * Zwraca wartość.
     * @return Wartość.
     */
    public int getValue()
    { 
    	return _value; 
    }
}
