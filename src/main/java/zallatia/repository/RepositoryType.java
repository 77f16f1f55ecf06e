/*
 * Repository kinds keyed by non-contiguous integer codes (0, 6, 10). They are resolved through a
 * static lookup map.
 */
package zallatia.repository;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum RepositoryType {
  UNKNOWN(0),
  SQL_PLUGIN(6),
  JAVA_SCRIPT_PLUGIN(10);

  private static final Map<Integer, RepositoryType> LOOKUP = new LinkedHashMap<>();

  static {
    for (RepositoryType attr : EnumSet.allOf(RepositoryType.class))
      LOOKUP.put(attr.getValue(), attr);
  }

  private int _value;

  RepositoryType(int value) {
    _value = value;
  }

  /**
   * Any code without a constant maps to UNKNOWN. For example, 6 gives SQL_PLUGIN, while 5 gives
   * UNKNOWN.
   */
  public static RepositoryType getType(int value) {
    RepositoryType result = LOOKUP.get(value);

    if (result == null)
      result = RepositoryType.UNKNOWN;

    return result;
  }

  public int getValue() {
    return _value;
  }
}
