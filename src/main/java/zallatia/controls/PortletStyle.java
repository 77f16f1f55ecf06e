/*
 * Pairs each portlet style with an integer code and turns codes back into styles through a static
 * map filled once from every constant.
 */
package zallatia.controls;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PortletStyle
{
  Dark(0),
  Light(1);

  private static final Map<Integer, PortletStyle> _lookup = new HashMap<Integer, PortletStyle>();

  // Initializing.
  static
  {
    for (final PortletStyle attr : EnumSet.allOf(PortletStyle.class))
      _lookup.put(attr.getValue(), attr);
  }

  private int _value;

  private PortletStyle(final int value)
  {
    _value = value;
  }

  public static PortletStyle getType(final int value)
  {
    PortletStyle result = _lookup.get(value);
    // Codes with no matching style give Dark, so callers never receive null.
    if (result == null)
      result = PortletStyle.Dark;
    return result;
  }

  public int getValue()
  {
    return this._value;
  }
}
