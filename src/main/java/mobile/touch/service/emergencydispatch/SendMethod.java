/*
 * Maps send methods to integer codes; getType finds a method by its code.
 */
package mobile.touch.service.emergencydispatch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SendMethod
{
  Ftp(594);

  private static final Map<Integer, SendMethod> _lookup = new HashMap<>();
  static
  {
    for (SendMethod s : EnumSet.allOf(SendMethod.class))
      _lookup.put(s.getValue(), s);
  }

  /**
   * Returns null for any code that matches no constant.
   */
  public static SendMethod getType(int parameterId)
  {
    SendMethod result = _lookup.get(parameterId);
    return result;
  }

  private int _value;

  SendMethod(int value)
  {
    _value = value;
  }

  public int getValue()
  {
    return _value;
  }
}
