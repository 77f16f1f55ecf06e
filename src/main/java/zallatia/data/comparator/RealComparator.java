/*
 * Compares two rows on a column read as BigDecimal through getValueAsReal, so scale is ignored and
 * 2.0 equals 2.00. Null ranks below every value, two nulls give 0, and for Descending the sign is
 * reversed at the end.
 */
package zallatia.data.comparator;

import zallatia.common.SortDirection;
import zallatia.data.DataRow;

import java.math.BigDecimal;

public class RealComparator extends IDataRowComparator
{
  public RealComparator(SortDirection direction,int index)
  {
    super(direction,index);
  }

  @Override
  public int compare(DataRow object1, DataRow object2)
  {
    int result = 0;

    BigDecimal first = object1.getValueAsReal(_index);
    BigDecimal second = object2.getValueAsReal(_index);

    if (first != null && second != null) {
      result = first.compareTo(second);
    }
    else if (first == null && second != null) {
      result = -1;
    }
    else if (first != null) {
      result = 1;
    }

    if (_direction == SortDirection.Descending)
      result *= -1;

    return result;
  }

}
