package mobile.touch.domain.entity.productscope;

public enum ProductScopeAction 
{
	NoAction(1),
	ProductShouldBeAdded(2),
	ProductShouldExistOrBeAdded(3),
	ProductShouldExist(4);
	
	/**
	 * Wartość atrybutu.
	 */
	private int _value;
	
	/**
	 * Konstruktor.
	 * @param value Wartość atrybutu.
	 */
	private ProductScopeAction(int value)
	{
		_value = value;
	}
	
    /**
     * Pobranie typu na podstawie wartości atrybutu.
     * @param value Wartość atrybutu.
     * @return Akcja zakresu asortymentu.
     */
    public static ProductScopeAction getType(int value)
    {
    	// Returns null for any value that has no constant, including 0. Callers must handle null.
    	ProductScopeAction result = null;
    	
    	int lenght = values().length;
    	
    	for (int i = 0; i<lenght && result == null; i++)
    	{
    		ProductScopeAction tmpType = values()[i];
    		
    		// Linear search over the values, returning the first constant whose value matches.
    		if (tmpType.getValue() == value)
    		{
    			result = tmpType;
    		}
    	}
        
        return result;
    }
    
	/**
	 * Pobiera wartość atrybutu.
	 * @return Wartość atrybutu.
	 */
	public int getValue()
	{
		return _value;
	}
}
