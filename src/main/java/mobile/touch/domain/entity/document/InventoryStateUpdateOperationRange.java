package mobile.touch.domain.entity.document;

/** Zakres operacji aktualizacji stanu magazynu. */
public enum InventoryStateUpdateOperationRange
{
    /// <summary>
    /// Operacja odnosi aktualizacje do wszystkich produktow dostepnych na magazynie.
    /// </summary>
    AllProductsInStock (-2989),
    
    /// <summary>
    /// Operacja odnosi aktualizacje do produktow dostepnych w kontekscie dokumentow.
    /// </summary>
    ProductsAvailableOnTheDocuments (-2990),

    /// <summary>
    /// Produkty do uwzglednienia definiowane sa przez konfiguracje stereotypu dokumentu oraz pozycje dokumentu.
    /// </summary>
    ProductsIntroduceInDocument (-2991);

    private int _value;

    /// <summary>
    /// Konstruktor.
    /// </summary>
    /// <param name="value">Wartosc.</param>
    InventoryStateUpdateOperationRange(int value) 
    { 
    	_value = value; 
    }
    
	/**
	 * Funkcja zwraca enumeracje typu InventoryStateUpdateOperationRange
	 * @param value int.
	 * @return InventoryStateUpdateOperationRange.
	 */
	public static InventoryStateUpdateOperationRange getType (Integer value)
	{
		// The null check prevents an unboxing NullPointerException in the comparison. The first
		// matching constant is kept, and unknown codes give null.
		InventoryStateUpdateOperationRange result = null;
		if(value != null)
        {
	        for (InventoryStateUpdateOperationRange tmp : InventoryStateUpdateOperationRange.values()) 
	        {
	            if ((tmp.getValue() == value) && (result == null)) 
	            {
	                result = tmp;
	            }
	        }
		}
        
        return result;
	}

    public int getValue() 
    { 
    	return _value; }
}
