/*
 * Orders data rows by a zallatia.common.Date column using that type's compareTo. The column value
 * is cast directly, so it must be a Date or null. Nulls sort first, and Descending negates the
 * result.
 */
package zallatia.data.comparator;

import zallatia.common.Date;
import zallatia.common.SortDirection;
import zallatia.data.DataRow;

public class DateComparator extends IDataRowComparator
{
  public DateComparator(SortDirection direction,int index)
  {
    super(direction,index);
  }

  @Override
  public int compare(DataRow object1, DataRow object2)
  {
    int result = 0;

    Date first = (Date) object1.getValueAsObject(_index);
    Date second = (Date) object2.getValueAsObject(_index);

    if (first != null && second != null) {
      result = (first).compareTo(second);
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
