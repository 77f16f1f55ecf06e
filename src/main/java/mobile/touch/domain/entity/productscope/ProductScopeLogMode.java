package mobile.touch.domain.entity.productscope;

public enum ProductScopeLogMode
{
  /**
   * Brak wpisu
   */
  NoSave(1),
  
  /**
   * Wszystkie Pozycje.
   */
  AllPositions(2);
  
  //#region Constructors
  
  /**
   * Konstruktor.
   * @param value Wartolc.
   */
  ProductScopeLogMode(int value)
  {
      _value = value;
  }
  
  //#endregion

  //#region Methods
  
  public static ProductScopeLogMode getType(int value)
  {
    // Returns null for a value matching no constant. The scan stops at the first match.
    ProductScopeLogMode result = null;
    
    int size = ProductScopeLogMode.values().length;
        
    for(int index = 0; index < size && result == null; ++index)
    {
      ProductScopeLogMode tmp = ProductScopeLogMode.values()[index];
        
      if(tmp.getValue() == value)
      {
        result = tmp;
      }
    }
        
    return result;
  }
  
  //#endregion
  
  //#region Properties
  
  /**
   * Zwraca wartolc.
   * @return Wartolc.
   */
  public int getValue()
  {
    return _value;
  }
  
  //#endregion
  
  //#region Private fields
  
  /**
   * Wartolc.
   */
  private int _value;
  
  //#endregion
}
