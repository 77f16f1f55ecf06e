package mobile.touch.domain.entity.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
* Rodzaj szczegolowości danych dokumentu.
*/
public enum DocumentDetailLevel
{
    /// <summary>
    /// Nieznany.
    /// </summary>
    Unknown (0),
	/// <summary>
	/// Produkty.
	/// </summary>
	Product (1),
	/// <summary>
	/// Produkty i partie.
	/// </summary>
	ProductAndBatch (2),
	/// <summary>
	/// Produkty i numery serii.
	/// </summary>
	ProductAndSerialNumber (3),
	/// <summary>
	/// Dokumenty.
	/// </summary>
	Document (4),
	/// <summary>
	/// Dokumenty i produkty.
	/// </summary>
	DocumentAndProduct (5),
    /// <summary>
    /// Wystapienie produktu.
    /// </summary>
    ProductInstance (6); 

	private int _value;
	
	private static final Map<Integer, DocumentDetailLevel> _lookup = new HashMap<Integer, DocumentDetailLevel>();

	/**
	 * Konstruktor.
	 * @param value Wartosc.
	 */
	DocumentDetailLevel(int value) 
	{ 
		_value = value; 
	}
	
	/**
	 * Builds the value-to-constant map once, when the class loads.
	 */
	static
	{
		for (DocumentDetailLevel attr : EnumSet.allOf(DocumentDetailLevel.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	/**
	 * Konwersja int na enuma.
	 * @param value int
	 * @return DocumentDetailLevel
	 */
	public static DocumentDetailLevel getType(int value)
	{
		DocumentDetailLevel result;
		result = _lookup.get(value);
		
		return result;
	}

	/**
	 * Zwraca wartosc.
	 * @return Wartosc
	 */
	public int getValue()
	{ 
		return _value; 
	} 
}
