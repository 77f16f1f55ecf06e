package mobile.touch.domain.entity.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DocumentStereotype
{
	/// <summary>
	/// Dokument podstawowy.
	/// </summary>
	BasicDocument (1),

	/// <summary>
	/// Obnizka cen.
	/// </summary>
	PriceReduction (2),

	/// <summary>
	/// Dokument sprawdzenia dostepnosci.
	/// </summary>
	AvailabilityCheckDocument (3),

	/// <summary>
	/// Dokument partnera.
	/// </summary>
	PartnerDocument (4),

	/// <summary>
	/// Dokument kwotowy.
	/// </summary>
	AmountDocument (5),
	
	/// <summary>
	/// Dokument rozliczeniowy.
	/// </summary>
	SettlementDocument (6); 

	private int _value;
	
	private static final Map<Integer, DocumentStereotype> _lookup = new HashMap<Integer, DocumentStereotype>();
	
	/**
	 * Konstruktor.
	 * @param value Wartosc.
	 */
	DocumentStereotype(int value)
	{
		_value = value;
	}
	
	/**
	 * Builds the value-to-constant map when the class loads. Values must stay unique or later
	 * constants overwrite earlier ones.
	 */
	static
	{
		for(DocumentStereotype attr : EnumSet.allOf(DocumentStereotype.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	/**
	 * Odczyt enumy na podstawie inta.
	 * @param value Wartosc int
	 * @return DocumentStereotype
	 */
	public static DocumentStereotype getType(Integer value)
	{
		// Gives null for a null argument or an unknown code.
		DocumentStereotype result = null;
		
		if(value != null)
		{
			result = _lookup.get(value);
		}
		
		return result;
	}
	
	/**
	 * Zwraca wartosc enumy.
	 * @return Wartosc enumy.
	 */
	public int getValue()
	{
		return _value;
	}
}
