package mobile.touch.domain.entity.productscope;

/**
 * How a result is to be mapped onto the graphics.
 */
public enum ProductScopePresentationMode
{
  /**
   * Brak zakresu.
   */
  None(1),

  /**
   * Text color.
   */
  MentionTheTextColor(2),

  /**
   * Background color.
   */
  MentionTheBackgroundColor(3),

  /**
   * Icon displayed on the object.
   */
  MentionTheIcon(4)

  ;

  private int _value;

  private ProductScopePresentationMode(int value)
  {
    _value = value;
  }

  /**
   * Maps a stored id to its mode, for example 3 gives MentionTheBackgroundColor. A null or unknown
   * id gives null.
   */
  public static ProductScopePresentationMode getType(Integer value)
  {
    ProductScopePresentationMode result = null;

    if(value != null)
    {
      // The loop stops at the first matching constant.
      for (int i = 0, size = ProductScopePresentationMode.values().length; i < size && result == null; i++)
      {
        ProductScopePresentationMode tmp = ProductScopePresentationMode.values()[i];

        if (tmp.getValue() == value.intValue())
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
