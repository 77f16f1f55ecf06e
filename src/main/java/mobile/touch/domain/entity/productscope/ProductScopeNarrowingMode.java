package mobile.touch.domain.entity.productscope;

public enum ProductScopeNarrowingMode 
{  
  /**
   * Bez zawiercnia.
   */
  WithoutNarrowing(1),
  
  /**
   * Wycznie produkty z aktualnego zamówienia.
   */
  OnlyProductsFromTheScope(2),
  
  /**
   * Filtruj wycznie produkty z aktualnego zamówienia.
   */
  FilterProductsFromTheScope(3);
  
  //#region Constructor
  
  ProductScopeNarrowingMode(int value)
  {
      _value = value;
  }
  
  //#endregion
  

  //#region Methods
  
  public static ProductScopeNarrowingMode getType(Integer value)
  {
      // A null value returns null without scanning, and so does a value matching no constant.
      // Inside the loop, value is unboxed, so the comparison is numeric rather than by reference.
      ProductScopeNarrowingMode result = null;

      if(value != null)
      {
          Integer size = ProductScopeNarrowingMode.values().length;

          for (int index = 0; index < size && result == null; ++index) 
          {
              ProductScopeNarrowingMode tmp = ProductScopeNarrowingMode.values()[index];

              if (tmp.getValue() == value) 
              {
                  result = tmp;
              }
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
   * Wartolc .
   */
  private int _value;
    
  //#endregion  
}
