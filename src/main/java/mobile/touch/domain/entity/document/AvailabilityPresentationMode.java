package mobile.touch.domain.entity.document;

/**
 * Globalne ustawienia dotyczace tryby prezentacji dostepnosci produktow, w zaleznosci od ustawienie tej opcji
 * produkty dostepne w kontekscie dodawania pozycji moga być podzielone na 2 listy, wylistowane na
 * jednej liscie lub na jednej liscie z ilosciami.
 */

public enum AvailabilityPresentationMode
{
    /// <summary>
    /// Dla dwoch list, w pierwszej beda produkty z ujemnymi, a w drugiej produkty z dodatnimi stanami dostepnymi.
    /// </summary>
    TwoLists (1),

    /// <summary>
    /// Jedna lista, z produktami posortowanymi od najwiekszego stanu dostepnego.
    /// </summary>
    OneList (2),
    
    /// <summary>
    /// Jedna lista, z produktami posortowanymi od najwiekszego stanu dostepnego i z ilosciami.
    /// </summary>
    OneListWithAvailabilityQuantity (3);

    /**
     * Numeric code that getType matches against; values run 1 to 3.
     */
    private int _value;

    /// <summary>
    /// Konstruktor.
    /// </summary>
    /// <param name="value">Wartosc.</param>
    AvailabilityPresentationMode(int value)
    {
        _value = value;
    }

    /**
     * Zwraca enum dla podanej wartosci.
     * @param value Wartosc do sprawdzenia.
     * @return AvailabilityPresentationMode
     */
    public static AvailabilityPresentationMode getType(int value)
    {
    	// Returns null when no constant has the given value, for example 0 or 4. Each values()
    	// call copies the array, so this is a linear scan.
    	AvailabilityPresentationMode result = null;
    	int size = AvailabilityPresentationMode.values().length;
    	// The loop stops at the first match.
    	for(int i = 0; i < size && result == null; ++i)
    	{
    		AvailabilityPresentationMode tmp = AvailabilityPresentationMode.values()[i];
    		if(tmp.getValue() == value)
    		{
    			result = tmp;
    		}
    	}
    	
    	return result;
    }

    /**
     * Zwraca wartosc.
     * @return value
     */
    public int getValue()
    {
        return _value;
    }
}
