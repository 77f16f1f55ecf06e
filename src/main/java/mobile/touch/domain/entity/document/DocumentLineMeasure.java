package mobile.touch.domain.entity.document;

/**
 * Wartosc pola Measure dla pozycji dokumentu.
 */

public enum DocumentLineMeasure
{
	/**
	 * Zliczanie pozycji na podstawie Quantity.
	 */
	Quantity(1),
	
	/**
	 * Zliczanie pozycji na podstawie Value.
	 */
	Value(2),
	
	/**
	 * Zliczanie pozycji na podstawie PriceAndQuantity.
	 */
	PriceAndQuantity(3);
	
    private int _value;
    
    /**
     * Konstruktor.
     * @param value Wartosc.
     */
    private DocumentLineMeasure(int value)
    {
    	_value = value;
    }
    
    /**
     * Zwraca DocumentLineMeasure.
     * @param value int.
     * @return DocumentLineMeasure
     */
    public static DocumentLineMeasure getType(Integer value)
    {
    	DocumentLineMeasure result = null;
    	
    	if(value != null)
    	{
    		int size = DocumentLineMeasure.values().length;
    		for(int i = 0; i < size && result == null; ++i)
    		{
    			DocumentLineMeasure tmp = DocumentLineMeasure.values()[i];
    			if(tmp.getValue() == value)
    			{
    				result = tmp;
    			}
    		}
    	}
    	
    	return result;
    }
    
	public int getValue()
    {
    	return _value;
    }
}
